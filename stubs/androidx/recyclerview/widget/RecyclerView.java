/*
 * Stand-in for the recyclerview library's RecyclerView, which can't be used here: a ViewGroup that
 * keeps a layout manager and item decorations, tells the layout its size, and lets each decoration
 * draw on every draw pass.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.support.RecyclerDecoration;
import app.support.RecyclerLayout;

public class RecyclerView extends ViewGroup {
    public RecyclerLayout layout;
    public final ArrayList<RecyclerDecoration> decorations = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public RecyclerLayout getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(RecyclerLayout layout) {
        this.layout = layout;
        layout.recyclerView = this;
        layout.onAttachedToWindow(this);
        requestLayout();
    }

    public void addItemDecoration(RecyclerDecoration decoration) {
        decorations.add(decoration);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layout != null) {
            layout.width = right - left;
            layout.height = bottom - top;
        }
    }

    @Override
    public void onDraw(Canvas c) {
        for (RecyclerDecoration decoration : decorations) {
            decoration.onDraw(c, this);
        }
    }
}
