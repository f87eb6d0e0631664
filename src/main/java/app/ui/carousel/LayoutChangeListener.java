/*
 * Responds to a view's layout change in one of two ways, chosen by kind. For 0, target is a
 * carousel layout manager, and work is posted only when the bounds moved. For any other value,
 * target is the main activity, and its web view is rescaled when one exists.
 */
package app.ui.carousel;

import android.view.View;

import androidx.activity.PostedTask;

import com.google.android.material.carousel.CarouselLayoutManager;

import quattro.app.BossAppMainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final int kind;

    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0 -> {
                CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) target;
                // Only react when the bounds actually changed.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // Posting runs the PostedTask later from the view's message queue, not inside
                    // the current layout pass.
                    v.post(new PostedTask(6, carouselLayoutManager));
                }
            }
            default -> {
                BossAppMainActivity activity = (BossAppMainActivity) target;
                if (activity.webView != null)
                    activity.webView.setScale(activity.calculateScale());
            }
        }
    }
}
