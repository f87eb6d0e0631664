/*
 * Forwards both operations to View's own methods instead of the base class's separate setters and
 * reflection.
 */
package app.transition;

import android.view.View;

/** The platform's own view methods, public from API 29. */
public final class ViewUtilsApi29 extends ViewUtilsImpl {
    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // Sets all four edges in one call.
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }
}
