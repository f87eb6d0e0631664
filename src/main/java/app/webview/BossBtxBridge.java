/*
 * Exposes methods to page JavaScript that open pages, show or hide the view, move and size it, and
 * pass messages into the page. WebView calls JavaScript interface methods on a background thread.
 * Each method therefore posts its work to the main looper as a Runnable instead of touching the
 * view directly. webView must be set before any of these methods is called.
 */
package app.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.bridge.BridgeHost;
import app.bridge.TransportBridge;

public final class BossBtxBridge extends TransportBridge {
    public BossBtxBridge(BridgeHost host) {
        super(host);
    }

    public ScaledWebView webView;

    @Override public final String getScheme() {
        return "bssBtx";
    }

    @JavascriptInterface public void openPage(String url) {

        ScaledWebView view = this.webView;
        // getClass() throws NullPointerException here when no view is set.
        view.getClass();
        // Only http and https URLs, matched case-insensitively, are loaded; anything else,
        // including null, is ignored.
        if (!isWebUrl(url)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new WebViewCommand(view, url, 0));
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    @JavascriptInterface public void show() {

        ScaledWebView view = this.webView;
        view.getClass();
        new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(view, 0));
    }

    @JavascriptInterface public void sendMsgToBTX(String message) {

        ScaledWebView view = this.webView;
        view.getClass();

        // Builds onSendMsgToBTX("...") with the message as an escaped string literal.
        StringBuilder builder = new StringBuilder("onSendMsgToBTX(");
        builder.append("\"");
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: the input a"b becomes onSendMsgToBTX("a\"b").
        builder.append(message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"));
        builder.append("\",");

        // Drops the trailing comma before closing the call.
        String script = new StringBuilder(builder.substring(0, builder.length() - 1)).append(")").toString();

        new Handler(Looper.getMainLooper()).post(new WebViewCommand(view, script, 1));
    }

    @JavascriptInterface public void viewPositionConfig(String json) {

        ScaledWebView view = this.webView;
        // The scale is read now, so a later setScale does not affect this update.
        double scale = view.scale;

        new Handler(Looper.getMainLooper()).post(new ViewPositionUpdater(view, json, scale));
    }

    @JavascriptInterface public void hide() {

        ScaledWebView view = this.webView;
        view.getClass();
        new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(view, 1));
    }

    @Override public final void release() {}
}
