package app.shape;

import android.graphics.RectF;

/** The size of a corner, resolved against the bounds of the shape it belongs to. */
public interface CornerSize {
    float getCornerSize(RectF bounds);
}
