package m0;

import android.view.View;

/** Receives the window insets dispatched to a view and returns the insets to pass on. */
public interface o_2 {
    q1_2 d(View v, q1_2 windowInsets);
}
