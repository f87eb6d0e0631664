package view;

import android.view.View;

/** Told of the window insets dispatched to a view; returns the insets to pass on. */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
