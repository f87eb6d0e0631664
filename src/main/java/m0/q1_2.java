package m0;

import android.graphics.Insets;
import android.view.WindowInsets;

import e0.c_2;

/** Window insets; a reads the platform insets of the given types. */
public final class q1_2 {
    public final Impl a;

    public q1_2(WindowInsets insets) {
        a = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of the types in typeMask (WindowInsets.Type bits). */
        public c_2 f(int typeMask) {
            Insets i = insets.getInsets(typeMask);
            return new c_2(i.left, i.top, i.right, i.bottom);
        }
    }
}
