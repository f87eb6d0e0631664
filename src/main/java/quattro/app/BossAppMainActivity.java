/*
 * The launcher activity: a full-window web view showing the app's page, with every bridge added to
 * it as a JavaScript interface under the bridge's scheme. Bridge messages wait in scriptQueue until
 * the page has finished loading and are then handed to it by HostTask.
 */
package quattro.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.bridge.AudioWorker;
import app.bridge.MidiBridge;
import app.bridge.RwcSender;
import app.bridge.TransportBridge;
import app.device.RwcDevice;
import app.events.CryptoSeedSource;
import app.webview.BossBtxBridge;
import app.webview.BossWebChromeClient;
import app.webview.BossWebViewClient;
import app.webview.ScaledWebView;
import layout.OverlayLayoutParams;
import web.HostTask;

public final class BossAppMainActivity extends CryptoSeedSource {

    public static final String START_PAGE = "file:///android_asset/index.html";

    public final List<TransportBridge> bridges = new ArrayList<>();
    public final BossWebChromeClient chrome = new BossWebChromeClient();
    /** The BTX overlay: a second web view over the page, hidden until its bridge shows it. */
    public ScaledWebView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        webView = new ScaledWebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        chrome.activity = this;
        webView.setWebChromeClient(chrome);
        webView.setWebViewClient(new PageClient());
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        BossBtxBridge btx = new BossBtxBridge(this);
        BossWebViewClient overlayClient = new BossWebViewClient();
        overlayClient.bridge = btx;
        overlay = new ScaledWebView(this);
        overlay.client = overlayClient;
        overlay.getSettings().setJavaScriptEnabled(true);
        overlay.getSettings().setDomStorageEnabled(true);
        overlay.setWebViewClient(overlayClient);
        overlay.addJavascriptInterface(overlayClient, btx.getScheme());
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new OverlayLayoutParams(0, 0));
        btx.webView = overlay;
        bridges.add(btx);

        // The networked device: its session reports through the sender, and discovery replies
        // come in on the kind-1 worker's server socket.
        MidiBridge rwc = new MidiBridge(this);
        RwcDevice device = new RwcDevice();
        RwcSender sender = new RwcSender(rwc);
        device.mDeviceCallback = sender;
        device.mRefHolder.h = sender;
        rwc.deviceSession = device;
        AudioWorker replies = new AudioWorker();
        replies.output = new Vector();
        try {
            replies.input = new ServerSocket(0);
            replies.start();
        } catch (IOException e) {
        }
        rwc.server = replies;
        bridges.add(rwc);
        setContentView(root);

        for (TransportBridge bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getScheme());
        }
        webView.loadUrl(START_PAGE);
    }

    @Override
    protected void onDestroy() {
        for (TransportBridge bridge : bridges) {
            bridge.release();
        }
        super.onDestroy();
    }

    /** Tells the bridges about a new page, and lets queued messages through once it has loaded. */
    final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            synchronized (scriptQueue) {
                ready = false;
            }
            for (TransportBridge bridge : bridges) {
                bridge.onReset();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            synchronized (scriptQueue) {
                ready = true;
                if (!flushPosted && !scriptQueue.isEmpty()) {
                    flushPosted = true;
                    mainHandler.post(new HostTask(BossAppMainActivity.this, 3));
                }
            }
        }
    }
}
