/*
 * Stand-in for the material library's carousel layout manager, which can't be used here: its
 * orientation helper, isHorizontal(), the keyline refresh, and the size listener it registers
 * on the RecyclerView it is given.
 */
package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

import app.support.RecyclerLayout;
import app.ui.carousel.CarouselOrientation;
import app.ui.carousel.LayoutChangeListener;

public class CarouselLayoutManager extends RecyclerLayout {
    public CarouselOrientation orientationHelper;

    public CarouselLayoutManager(int orientation) {
        orientationHelper = new CarouselOrientation(this, orientation);
    }

    public boolean isHorizontal() {
        return orientationHelper.orientation == 0;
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
