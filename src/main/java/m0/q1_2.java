package m0;

import android.view.WindowInsets;

import e0.c_2;

/** The window insets dispatched to a view. */
public final class q1_2 {
    public final Impl a;

    public q1_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of the types in typeMask (WindowInsets.Type bits), taken together. */
        public c_2 f(int typeMask) {
            android.graphics.Insets insets = this.insets.getInsets(typeMask);
            return new c_2(insets.left, insets.top, insets.right, insets.bottom);
        }
    }
}
