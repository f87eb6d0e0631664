package app.corner;

import app.shape.ShapePath;

/** The default, rounded corner: a quarter circle of the corner's size. */
public final class RoundedCornerTreatment extends CornerTreatment {
    @Override
    public void getCornerPath(ShapePath shapePath, float interpolation, float size) {
        float radius = size * interpolation;
        shapePath.reset(radius, 180.0F, 90.0F);
        shapePath.addArc(0.0F, 0.0F, 2 * radius, 2 * radius, 180.0F, 90.0F);
    }
}
