package layout;

import android.widget.FrameLayout;

/** Layout params of the overlay web view: its margins and size inside the activity's root. */
public final class OverlayLayoutParams extends FrameLayout.LayoutParams {
    public OverlayLayoutParams(int width, int height) {
        super(width, height);
    }
}
