package app.shape;

import android.graphics.Matrix;

import java.util.List;

/** A copy of one outline part's operations together with the transform they are drawn through. */
public final class MatrixClipOperation {
    public final List operations;
    public final Matrix matrix;

    public MatrixClipOperation(List operations, Matrix matrix) {
        this.operations = operations;
        this.matrix = matrix;
    }
}
