/*
 * Reports page load outcomes to the bridge and keeps links on the app's own hosts inside the
 * WebView. onPageStarted records the URL being opened, and onReceivedError marks an error only for
 * that URL and maps it to a state. onPageFinished reports success unless an error was marked, and
 * every state becomes a bridge message. Messages are the scheme, an event name and a value joined
 * by form feed characters.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class BossWebViewClient extends WebViewClient {
    public BossWebViewClient() {}

    // States passed to notifyState().
    private static final int STATE_LOADED = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_TIMED_OUT = 3;
    private static final int STATE_UNREACHABLE = 4;

    public BossBtxBridge bridge;
    public String openedUrl;
    /**
     * Set by an error on the opened page and cleared when that page finishes, so one failed load
     * never hides the next successful one.
     */
    public boolean errorReceived;

    public final void notifyState(int state) {

        int errCode;

        // Without a bridge, states are silently dropped.
        if (bridge == null) {
            return;
        }
        // Codes sent are: loaded 0, failed 0x100, timed out 0x101, unreachable 0x102. Any other
        // state throws NullPointerException through throw null.
        switch (state) {
            case STATE_LOADED:
                errCode = 0;
                break;
            case STATE_FAILED:
                errCode = 0x100;
                break;
            case STATE_TIMED_OUT:
                errCode = 0x101;
                break;
            case STATE_UNREACHABLE:
                errCode = 0x102;
                break;
            default:
                throw null;
        }
        // Example: STATE_TIMED_OUT sends bssBtx, onBtxWebViewNotify and 257, joined by form feeds,
        // since the int is appended in decimal.
        bridge.enqueue("bssBtx\fonBtxWebViewNotify\f" + errCode);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

        if (!errorReceived) {
            notifyState(STATE_LOADED);
        }
        errorReceived = false;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        openedUrl = url;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        String requestUrl = request.getUrl().toString();
        Log.w("BTX", "onReceivedError(): " + error.getErrorCode() + ", Open: " + openedUrl + ", Req: " + requestUrl);

        // Only errors of the main page are reported.
        if (!requestUrl.equals(openedUrl)) {
            return;
        }

        errorReceived = true;

        switch (error.getErrorCode()) {

            // Errors meaning the server could not be reached, or could not be authenticated with,
            // are all reported as unreachable.
            case ERROR_BAD_URL:
            case ERROR_FAILED_SSL_HANDSHAKE:
            case ERROR_HOST_LOOKUP:
            case ERROR_CONNECT:
            case ERROR_PROXY_AUTHENTICATION:
            case ERROR_AUTHENTICATION:
                notifyState(STATE_UNREACHABLE);
                break;

            case ERROR_TIMEOUT:
                notifyState(STATE_TIMED_OUT);
                break;

            default:
                notifyState(STATE_FAILED);
        }
    }

    @JavascriptInterface
    public void sendMsgToBTS(String message) {

        if (bridge != null) {
            // Forwards the page's message to the bridge under the onSendMsgToBTS event name.
            bridge.enqueue("bssBtx\fonSendMsgToBTS\f" + message);
        }
    }

    // Pages outside the app's own hosts open in an external viewer.
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        Uri uri = request.getUrl();
        String host = uri.getHost();

        // Returning false lets the WebView load the page itself. A URL with no host goes to the
        // external viewer.
        if (host != null && (host.equals("webapp.example") || host.equals("staging.webapp.example") || host.equals("test.webapp.example"))) {
            return false;
        }
        // startActivity throws ActivityNotFoundException when nothing can handle ACTION_VIEW for
        // this URI; the link is then dropped.
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignore) {
        }
        return true;
    }
}
