package s3;

import android.graphics.RectF;

import app.shape.CornerSize;

/** A corner size in pixels, whatever the bounds. */
public final class a_2 implements CornerSize {
    public final float size;

    public a_2(float size) {
        this.size = size;
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return size;
    }
}
