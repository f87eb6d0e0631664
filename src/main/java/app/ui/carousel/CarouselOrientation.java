package app.ui.carousel;

import app.support.RecyclerLayout;

/** A carousel's orientation (0 horizontal, 1 vertical) and the layout it measures. */
public final class CarouselOrientation {
    public final RecyclerLayout layoutManager;
    public final int orientation;

    public CarouselOrientation(RecyclerLayout layoutManager, int orientation) {
        this.layoutManager = layoutManager;
        this.orientation = orientation;
    }
}
