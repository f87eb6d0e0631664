package app.transition;

import android.view.View;

import java.lang.reflect.Field;

/** Bounds and transition visibility of a view before API 29, without its hidden methods. */
public class ViewUtilsImpl {
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /** Sets the visibility bits (0x0C) of the view's flags without the visibility-change callbacks. */
    public void setTransitionVisibility(View view, int visibility) {
        try {
            Field flags = View.class.getDeclaredField("mViewFlags");
            flags.setAccessible(true);
            flags.setInt(view, visibility | (flags.getInt(view) & ~0x0C));
        } catch (ReflectiveOperationException e) {
            view.setVisibility(visibility);
        }
    }
}
