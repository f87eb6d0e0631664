package app.support;

import androidx.recyclerview.widget.RecyclerView;

/** Lays out a RecyclerView's items; knows the view it serves and that view's size. */
public abstract class RecyclerLayout {
    public RecyclerView recyclerView;
    public int width;
    public int height;

    /** Called when the layout is given to a RecyclerView. */
    public void onAttachedToWindow(RecyclerView view) {
    }

    public int getPaddingTop() {
        return recyclerView != null ? recyclerView.getPaddingTop() : 0;
    }

    public int getPaddingBottom() {
        return recyclerView != null ? recyclerView.getPaddingBottom() : 0;
    }

    public int getPaddingLeft() {
        return recyclerView != null ? recyclerView.getPaddingLeft() : 0;
    }

    public int getPaddingRight() {
        return recyclerView != null ? recyclerView.getPaddingRight() : 0;
    }
}
