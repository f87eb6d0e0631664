/*
 * Drives the main activity's overlay web view through its JavaScript bridge object and through the
 * clients installed on both web views, at xhdpi so the overlay's scale is 200. The bridge loads,
 * shows, hides and positions the overlay and forwards messages into it. The overlay's client
 * reports load results and errors back to the main page as onNativeMessage calls. The tests idle
 * the main looper after bridge calls, then read the last script each web view evaluated to see
 * what reached it.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import layout.OverlayLayoutParams;
import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BtxOverlayTest {

    BossAppMainActivity activity;
    BossBtxBridge btx;
    ScaledWebView overlay;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().visible().get();
        // The bridge is the object the main web view exposes to its page under the name bssBtx,
        // and it owns the overlay.
        btx = (BossBtxBridge) shadowOf(activity.webView).getJavascriptInterface("bssBtx");
        overlay = btx.webView;
        // The main page is ready, so bridge messages reach it at once.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, BossAppMainActivity.START_PAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs posted work, then returns the last script the main page was asked to evaluate, which is
     * where notices to the page show up.
     */
    String pageReceived() {
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeDrivesTheOverlay() {
        assertSame(overlay, activity.overlay);
        btx.openPage("https://webapp.example/btx");
        btx.show();
        idle();
        assertEquals("https://webapp.example/btx", shadowOf(overlay).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A javascript: URL and a null URL are both refused, so the last loaded URL is still the
        // earlier page.
        btx.openPage("javascript:alert(1)");
        btx.openPage(null);
        btx.hide();
        idle();
        assertEquals("https://webapp.example/btx", shadowOf(overlay).getLastLoadedUrl());
        assertEquals(View.GONE, overlay.getVisibility());

        // The message travels as a JavaScript string literal: the quote, the backslash and the
        // newline each gain an escaping backslash.
        btx.sendMsgToBTX("a\"b\\c\n");
        idle();
        assertEquals("onSendMsgToBTX(\"a\\\"b\\\\c\\n\")", shadowOf(overlay).getLastEvaluatedJavascript());
    }

    @Test
    public void positionIsAPercentageOfTheOverlayScale() {
        // xhdpi: density 2, so an unfitted page is shown at 200 % and the layout pass gave the
        // overlay that scale.
        assertEquals(200.0, overlay.scale, 0.0);
        // Values are percentages of the overlay scale. x 25 at scale 200 gives 25·200/100 = 50
        // pixels, y 10 gives 20, width 100 gives 200 and height 50 gives 100.
        btx.viewPositionConfig("{\"x\":\"25\",\"y\":\"10\",\"width\":\"100\",\"height\":\"50\"}");
        idle();
        OverlayLayoutParams params = (OverlayLayoutParams) overlay.getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(200, params.width);
        assertEquals(100, params.height);

        // A configuration that lacks the other fields is not applied: x 1 would give 2, yet the
        // left margin stays at 50.
        btx.viewPositionConfig("{\"x\":\"1\"}");
        idle();
        assertEquals(50, ((OverlayLayoutParams) overlay.getLayoutParams()).leftMargin);
    }

    /**
     * A minimal main-frame GET request for the given URL, which is all the client's error and
     * navigation handling reads here.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * An error with the given code and a fixed description.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        };
    }

    @Test
    public void overlayClientReportsLoadsAndErrorsOfTheOpenedPage() {
        WebViewClient client = shadowOf(overlay).getWebViewClient();
        String url = "https://webapp.example/btx";
        client.onPageStarted(overlay, url, null);
        client.onPageFinished(overlay, url);
        // A page that starts and finishes with no error is reported with status 0; the notice's
        // fields are separated by form-feed escapes.
        assertEquals("onNativeMessage(\"bssBtx\\fonBtxWebViewNotify\\f0\")", pageReceived());

        // Each row pairs a WebViewClient error code with the status the page should receive once
        // the load finishes.
        int[][] codes = {{WebViewClient.ERROR_HOST_LOOKUP, 258}, {WebViewClient.ERROR_TIMEOUT, 257},
                {WebViewClient.ERROR_FILE_NOT_FOUND, 256}};
        for (int[] code : codes) {
            client.onPageStarted(overlay, url, null);
            client.onReceivedError(overlay, request(url), error(code[0]));
            client.onPageFinished(overlay, url);
            assertEquals("onNativeMessage(\"bssBtx\\fonBtxWebViewNotify\\f" + code[1] + "\")", pageReceived());
        }

        // An error of another resource of the page is not the page's: it loads as usual.
        client.onPageStarted(overlay, url, null);
        // The error's request names a different URL from the loading page, so it does not count as
        // the page's failure.
        client.onReceivedError(overlay, request("https://webapp.example/missing.png"), error(WebViewClient.ERROR_CONNECT));
        client.onPageFinished(overlay, url);
        assertEquals("onNativeMessage(\"bssBtx\\fonBtxWebViewNotify\\f0\")", pageReceived());

        ((BossWebViewClient) shadowOf(overlay).getJavascriptInterface("bssBtx")).sendMsgToBTS("hi");
        // A message that the overlay's own page sends through its bssBtx object reaches the main
        // page as an onSendMsgToBTS notice carrying the text.
        assertEquals("onNativeMessage(\"bssBtx\\fonSendMsgToBTS\\fhi\")", pageReceived());
    }

    @Test
    public void ownHostsStayInTheOverlayAndOthersOpenOutside() {
        WebViewClient client = shadowOf(overlay).getWebViewClient();
        // A subdomain of the overlay's own host returns false, so the overlay loads it itself and
        // no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(overlay, request("https://staging.webapp.example/a")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host returns true and is handed to the system as an ACTION_VIEW intent for
        // that URL.
        assertTrue(client.shouldOverrideUrlLoading(overlay, request("https://other.example/a")));
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());

        // A link that no app handles is dropped.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With Robolectric now failing intents that no activity resolves, the call must still
        // return true without throwing.
        assertTrue(client.shouldOverrideUrlLoading(overlay, request("nothing-handles:a")));
    }

    @Test
    public void chromeClientOpensWindowsAndReturnsChosenFiles() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // The transport carries the new window back to the caller through the message, as the
        // platform's window-creation callback expects.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        assertTrue(transport.getWebView().getSettings().getJavaScriptEnabled());
        assertSame(chrome, shadowOf(transport.getWebView()).getWebChromeClient());
        WebView popup = transport.getWebView();
        // The popup joins the main web view's parent and shares its chrome client; closing it
        // removes it from that parent.
        assertSame(activity.webView.getParent(), popup.getParent());
        chrome.onCloseWindow(popup);
        assertNull(popup.getParent());

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // Returning true claims the chooser. The client starts the params' intent for a result and
        // passes the returned URI to the callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.wav")));
        assertEquals(Uri.parse("file:///sdcard/a.wav"), chosen[0][0]);
    }
}
