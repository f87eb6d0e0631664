/*
 * Sets a WebView's initial zoom so content of a known size fits the window whenever insets are
 * dispatched. mode 0 also pads the view by the system bar and cutout insets and fits the content
 * inside them. Any other mode fits it to the full window bounds without padding. Both branches
 * return the insets unchanged, so views further down still receive them.
 */
package app.events;

import android.graphics.Insets;
import android.graphics.Point;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;

import quattro.app.BossAppMainActivity;

import view.OnApplyWindowInsetsListener;
import view.WindowInsetsCompat;

/** Fits the web content of an activity to the window size when insets are applied. */
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    /**
     * 0 selects the padded BridgeHostActivity branch; any other value selects the
     * BossAppMainActivity branch.
     */
    public final int mode;
    public final Object host;

    public PaddingInsetsListener(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        switch (mode) {
            case 0: {
                BridgeHostActivity activity = (BridgeHostActivity) host;
                // The status, navigation and caption bars together with the display cutout.
                Insets insets = windowInsets.impl.getInsets(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars() | WindowInsets.Type.captionBar()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // Scaling waits until both content dimensions are positive, which also keeps the
                // divisions below from dividing by zero.
                if (activity.contentWidth > 0 && activity.contentHeight > 0) {
                    Point size = new Point();
                    WindowManager wm = activity.getWindowManager();
                    // From Android 11 the size comes from the current window bounds; earlier
                    // versions use the default display size.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
                        size.x = bounds.right - bounds.left;
                        size.y = bounds.bottom - bounds.top;
                    } else {
                        android.view.Display display = wm.getDefaultDisplay();
                        display.getSize(size);
                    }
                    size.x -= (insets.left + insets.right);
                    size.y -= (insets.top + insets.bottom);
                    // Percent zoom that fits both axes, using integer division. Example: a
                    // 1080x2400 window with top inset 100 and bottom inset 50 leaves 1080x2250,
                    // and 540x900 content gives min(200, 250) = 200 percent.
                    int scale = Math.min(size.x * 100 / activity.contentWidth,
                            size.y * 100 / activity.contentHeight);
                    activity.webView.setInitialScale(scale);
                    activity.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                return windowInsets;
            }
            default: {
                BossAppMainActivity activity = (BossAppMainActivity) host;
                // Same fit as mode 0, but against the whole window, since no insets are
                // subtracted.
                if (activity.contentWidth > 0 && activity.contentHeight > 0) {
                    Point size = new Point();
                    WindowManager wm = activity.getWindowManager();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
                        size.x = bounds.right - bounds.left;
                        size.y = bounds.bottom - bounds.top;
                    } else {
                        android.view.Display display = wm.getDefaultDisplay();
                        display.getSize(size);
                    }
                    int scale = Math.min(size.x * 100 / activity.contentWidth,
                            size.y * 100 / activity.contentHeight);
                    activity.webView.setInitialScale(scale);
                    activity.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                return windowInsets;
            }
        }
    }
}
