/*
 * A path in a corner's or an edge's own coordinates, kept as a list of operations so that it can be
 * drawn into an outline through any transform. It always starts at (0, startY); endX and endY are
 * where the last operation ended, and currentAngle is the direction, in degrees, that the path's
 * outer side faces there (270 is up).
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class ShapePath {
    public float startY;
    public float endX;
    public float endY;
    public float currentAngle;
    /** Operation objects, applied in order by applyToPath. */
    public final List operations = new ArrayList();

    /** One drawing step in local coordinates. */
    public abstract static class Operation {
        public abstract void apply(Path path);
    }

    /**
     * Starts over at (0, startY) with the outer side facing startAngle; sweepAngle is the turn the
     * following operations make, which they record themselves as they are added.
     */
    public void reset(float startY, float startAngle, float sweepAngle) {
        this.startY = startY;
        endX = 0.0F;
        endY = startY;
        currentAngle = startAngle;
        operations.clear();
    }

    public void lineTo(final float x, final float y) {
        operations.add(new Operation() {
            @Override
            public void apply(Path path) {
                path.lineTo(x, y);
            }
        });
        endX = x;
        endY = y;
    }

    /** Adds the arc of the oval inside the given box, from startAngle through sweepAngle. */
    public void addArc(float left, float top, float right, float bottom, final float startAngle,
                       final float sweepAngle) {
        final RectF oval = new RectF(left, top, right, bottom);
        operations.add(new Operation() {
            @Override
            public void apply(Path path) {
                path.arcTo(oval, startAngle, sweepAngle, false);
            }
        });
        double end = Math.toRadians(startAngle + sweepAngle);
        endX = oval.centerX() + oval.width() / 2 * (float) Math.cos(end);
        endY = oval.centerY() + oval.height() / 2 * (float) Math.sin(end);
        currentAngle = (currentAngle + sweepAngle) % 360;
    }

    /** Turns the outer side at the path's end to face the given angle. */
    public void rotateTo(float angle) {
        currentAngle = angle;
    }

    /**
     * Continues the path's current contour with these operations, drawn through transform: the
     * path is moved into local coordinates, extended and moved back.
     */
    public void applyToPath(Matrix transform, Path path) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        path.transform(inverse);
        for (Object operation : operations) {
            ((Operation) operation).apply(path);
        }
        path.transform(transform);
    }
}
