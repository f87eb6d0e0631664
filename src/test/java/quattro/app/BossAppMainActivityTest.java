/*
 * Checks the main activity's page start-up and how native messages reach the page, under
 * Robolectric. After setup the start page is loaded and every bridge is registered as a JavaScript
 * interface under its scheme. A message a bridge queues reaches the page as an onNativeMessage
 * call only once a page load has finished. A second test only constructs the activity and reads
 * the security settings.
 */
package quattro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.TransportBridge;
import quattro.Security.SecuritySettings;

@RunWith(RobolectricTestRunner.class)
public class BossAppMainActivityTest {

    @Test
    public void startLoadsPageRegistersBridgesAndDeliversMessagesOnceReady() {
        BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        assertEquals(BossAppMainActivity.START_PAGE, page.getLastLoadedUrl());
        for (TransportBridge bridge : activity.bridges) {
            assertEquals(bridge, page.getJavascriptInterface(bridge.getScheme()));
        }
        assertNotNull(page.getJavascriptInterface("bssBtx"));

        TransportBridge bridge = activity.bridges.get(0);
        bridge.enqueue("bssBtx\fonSendMsgToBTS\fa\"b");
        // The page has not finished loading yet, so draining the looper evaluates no script.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getLastEvaluatedJavascript());

        page.getWebViewClient().onPageFinished(activity.webView, BossAppMainActivity.START_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The message is passed as a JavaScript string literal: the \f separators become \f
        // escapes, and the quote in a"b becomes \".
        assertEquals("onNativeMessage(\"bssBtx\\fonSendMsgToBTS\\fa\\\"b\")", page.getLastEvaluatedJavascript());

        // A flush posted before a reload waits for the new page to finish loading.
        bridge.enqueue("bssBtx\fonSendMsgToBTS\fbefore reload");
        page.getWebViewClient().onPageStarted(activity.webView, BossAppMainActivity.START_PAGE, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Still the first message: the reload began before the flush ran, so the second message is
        // held.
        assertEquals("onNativeMessage(\"bssBtx\\fonSendMsgToBTS\\fa\\\"b\")", page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(activity.webView, BossAppMainActivity.START_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The held message is delivered only once the new page finishes.
        assertEquals("onNativeMessage(\"bssBtx\\fonSendMsgToBTS\\fbefore reload\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void securitySettingsLoadUnderTheHost() {
        // The host stands in for the native library: its native seed is the default, null.
        assertNull(SecuritySettings.getCryptoSeed(Robolectric.buildActivity(BossAppMainActivity.class).get()));
    }
}
