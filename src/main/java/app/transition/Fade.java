/*
 * Fades views that become visible in (mode 1) or that stop being visible out (mode 2), through
 * their transition alpha. A view fading out is kept visible until its fade ends.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

public final class Fade extends Transition {
    public static final String VISIBILITY = "android:visibility:visibility";
    /** 1 fades in, 2 fades out. */
    public final int mode;

    public Fade(int mode) {
        this.mode = mode;
    }

    @Override
    public void captureViewValues(TransitionValues values) {
        values.values.put(VISIBILITY, values.view.getVisibility());
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        // INVISIBLE and GONE both count as not visible, as does a view missing from the start
        // capture.
        boolean wasVisible = start != null && (Integer) start.values.get(VISIBILITY) == View.VISIBLE;
        final int visibility = (Integer) end.values.get(VISIBILITY);
        final View view = end.view;
        // Only a change across VISIBLE is animated, so INVISIBLE to GONE gets no animator.
        if (wasVisible == (visibility == View.VISIBLE)) {
            return null;
        }
        // Mode 1 handles only views that appear and mode 2 only views that disappear; any other
        // pairing falls through to null.
        if (!wasVisible && mode == 1) {
            return fade(view, 0.0F, 1.0F, visibility);
        }
        if (wasVisible && mode == 2) {
            // The end capture already holds the hidden visibility, so the view is forced visible
            // to let the fade-out be seen; its fade listener applies the captured visibility once
            // the fade ends.
            ViewUtils.setTransitionVisibility(view, View.VISIBLE);
            return fade(view, 1.0F, 0.0F, visibility);
        }
        return null;
    }

    private Animator fade(final View view, float from, float to, final int visibility) {
        // An ObjectAnimator given only a target value starts from the property's current value, so
        // the start alpha is set here first.
        ViewUtils.TRANSITION_ALPHA.set(view, from);
        Animator animator = ObjectAnimator.ofFloat(view, (Property) ViewUtils.TRANSITION_ALPHA, to);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha goes back to 1 after either fade, so a faded-out view is opaque again once
                // it has its hidden visibility.
                ViewUtils.TRANSITION_ALPHA.set(view, 1.0F);
                ViewUtils.setTransitionVisibility(view, visibility);
            }
        });
        return animator;
    }
}
