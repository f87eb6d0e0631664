package app.corner;

import app.shape.ShapePath;

/** Draws one corner of an outline as a quarter turn in the corner's own coordinates. */
public abstract class CornerTreatment {
    /**
     * Fills shapePath with this corner, of the given size scaled by interpolation; the corner starts
     * at (0, startY) heading up and ends facing right.
     */
    public abstract void getCornerPath(ShapePath shapePath, float interpolation, float size);
}
