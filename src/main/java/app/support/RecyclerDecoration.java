package app.support;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

/** Draws over a RecyclerView's background, below its items, on every draw pass. */
public abstract class RecyclerDecoration {
    public void onDraw(Canvas c, RecyclerView parent) {
    }
}
