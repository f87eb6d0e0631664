/*
 * Animates each view whose layout rectangle differs between the two captures. captureViewValues
 * stores the view's left, top, right and bottom as a Rect under BOUNDS, and createAnimator
 * interpolates from the start Rect to the end Rect, writing each frame's Rect back into the view's
 * bounds.
 */
package app.transition;

import android.animation.Animator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/** Moves and resizes each view from its bounds before the change to its bounds after it. */
public final class ChangeBounds extends Transition {
    public static final String BOUNDS = "android:changeBounds:bounds";

    @Override
    public void captureViewValues(TransitionValues values) {
        View view = values.view;
        values.values.put(BOUNDS, new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        // A null start means the view was not in the start capture, so it gets no animator, and
        // neither does a view whose four sides are all unchanged.
        if (start == null || start.values.get(BOUNDS).equals(end.values.get(BOUNDS))) {
            return null;
        }
        final View view = end.view;
        Rect from = (Rect) start.values.get(BOUNDS);
        ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), from, end.values.get(BOUNDS));
        // Moves the view back to its start bounds before the first frame, so it does not show its
        // new layout first. Moving from (0,0,100,50) to (20,0,120,50), halfway is (10,0,110,50).
        ViewUtils.setLeftTopRightBottom(view, from.left, from.top, from.right, from.bottom);
        animator.addUpdateListener(animation -> {
            Rect r = (Rect) animation.getAnimatedValue();
            ViewUtils.setLeftTopRightBottom(view, r.left, r.top, r.right, r.bottom);
        });
        return animator;
    }
}
