package app.shape;

import app.corner.CornerTreatment;

/** The shape of a rectangle's outline: a treatment and a size for each corner, and its four edges. */
public final class ShapeAppearanceModel {
    public CornerTreatment topLeftCorner;
    public CornerTreatment topRightCorner;
    public CornerTreatment bottomRightCorner;
    public CornerTreatment bottomLeftCorner;
    public CornerSize topLeftCornerSize;
    public CornerSize topRightCornerSize;
    public CornerSize bottomRightCornerSize;
    public CornerSize bottomLeftCornerSize;
    public s3.e_2 topEdge;
    public s3.e_2 rightEdge;
    public s3.e_2 bottomEdge;
    public s3.e_2 leftEdge;
}
