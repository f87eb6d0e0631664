/*
 * Handles WebView requests to open new windows and to pick files. Each new window gets its own
 * WebView with JavaScript, automatic popups, multiple windows, wide viewport, overview mode and
 * DOM storage enabled, shown over the view that opened it until the page closes it. Each new window
 * also uses this same client, so windows it opens are handled the same way.
 */
package app.webview;

import android.os.Message;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import quattro.app.BossAppMainActivity;

public final class BossWebChromeClient extends WebChromeClient {

    public BossAppMainActivity activity;
    public ValueCallback filePathCallback;

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        WebView newWebView = new WebView(view.getContext());
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        newWebView.setWebChromeClient(this);
        ((ViewGroup) view.getParent()).addView(newWebView);

        // The request message carries a WebViewTransport, and the new view is set on it before the
        // message is sent back.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        // Returning true tells WebView that the new window was created.
        return true;
    }

    /** The page closed a window it opened: its view leaves the layout and is destroyed. */
    @Override
    public final void onCloseWindow(WebView window) {
        ((ViewGroup) window.getParent()).removeView(window);
        window.destroy();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        ComponentActivity activity = this.activity;

        // The chooser is launched only when an activity is attached. The callback is kept in
        // filePathCallback for whoever handles the result of request code 11.
        if (activity != null) {

            this.filePathCallback = filePathCallback;
            activity.startActivityForResult(fileChooserParams.createIntent(), 11);
        }
        return true;
    }
}
