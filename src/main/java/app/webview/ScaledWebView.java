package app.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that also stores its client and a scale, which position updates use to turn percentages
 * into pixels.
 */
public final class ScaledWebView extends WebView {
    public ScaledWebView(Context context) {

        super(context);
    }

    public BossWebViewClient client;
    public double scale;

    public void setScale(double scale) {
        this.scale = scale;
    }
}
