package app.webview;

import android.view.View;

/**
 * Runnable that shows or hides the view on the thread that runs it.
 */
public final class VisibilityRunnable implements Runnable {
    public VisibilityRunnable(ScaledWebView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    public final int mode;
    public final ScaledWebView view;

    public final void run() {
        int visibility;
        // Mode 0 shows the view and any other mode removes it from layout.
        switch(mode) {
            case 0:
                visibility = View.VISIBLE;
                break;
            default:
                visibility = View.GONE;
        }
        view.setVisibility(visibility);
    }
}
