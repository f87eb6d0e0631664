/*
 * Stand-in for the material library's carousel layout manager, which can't be used here: its
 * orientation helper q, isHorizontal A0(), the keyline refresh, and the size listener it registers
 * on the RecyclerView it is given.
 */
package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

import app.support.RecyclerLayout;
import app.ui.carousel.CarouselOrientation;
import app.ui.carousel.LayoutChangeListener;

public class CarouselLayoutManager extends RecyclerLayout {
    public CarouselOrientation q;

    public CarouselLayoutManager(int orientation) {
        q = new CarouselOrientation(this, orientation);
    }

    public boolean A0() {
        return q.orientation == 0;
    }

    /** Keylines depend on the view's size: lay the items out again against the new size. */
    public void refreshKeylineState() {
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        view.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
    }
}
