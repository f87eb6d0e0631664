package view;

import android.graphics.Insets;
import android.view.WindowInsets;

/** The window insets dispatched to a view. */
public final class WindowInsetsCompat {
    public final Impl impl;

    public WindowInsetsCompat(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of the types in typeMask (WindowInsets.Type bits), taken together. */
        public Insets getInsets(int typeMask) {
            return this.insets.getInsets(typeMask);
        }
    }
}
