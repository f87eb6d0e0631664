package app.shape;

import java.util.BitSet;

/**
 * What a build records for clipping: one flag per corner (0 to 3) and edge (4 to 7), cleared when
 * the part is drawn with plain operations, and each part's operations with their transform.
 */
public final class ShapeClipState {
    public final BitSet operationFlags = new BitSet(8);
    public final MatrixClipOperation[] cornerOperations = new MatrixClipOperation[4];
    public final MatrixClipOperation[] edgeOperations = new MatrixClipOperation[4];
}
