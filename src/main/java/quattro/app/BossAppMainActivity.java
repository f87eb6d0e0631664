/*
 * The launcher activity: a full-window web view showing the app's page, with every bridge added to
 * it as a JavaScript interface under the bridge's scheme. Bridge messages wait in scriptQueue until
 * the page has finished loading and are then handed to it by HostTask.
 */
package quattro.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.bridge.TransportBridge;
import app.bridge.WebChannel;
import app.events.CryptoSeedSource;
import app.events.MultiReceiver;
import app.midi.DriverServiceConnection;
import app.midi.MidiSessionState;
import app.midi.MidiTransport;
import app.webview.BossBtxBridge;
import app.webview.BossWebChromeClient;
import app.webview.BossWebViewClient;
import app.webview.ScaledWebView;
import layout.OverlayLayoutParams;
import quattro.MIDIClient.MIDIDriver;
import quattro.USB.UsbHostMidiDriver;
import web.HostTask;

public final class BossAppMainActivity extends CryptoSeedSource {

    public static final String START_PAGE = "file:///android_asset/index.html";

    public final List<TransportBridge> bridges = new ArrayList<>();
    public final BossWebChromeClient chrome = new BossWebChromeClient();
    /** The BTX overlay: a second web view over the page, hidden until its bridge shows it. */
    public ScaledWebView overlay;
    /** The MIDI session of the "midix" bridge, its local broadcast receiver and the bound drivers. */
    public MidiSessionState midiSession;
    public MultiReceiver midiReceiver;
    public final List<ServiceConnection> driverConnections = new ArrayList<>();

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

        midiSession = new MidiSessionState(0);
        midiReceiver = new MultiReceiver(4, midiSession);
        IntentFilter midiActions = new IntentFilter();
        for (String action : new String[] {"MIDIServer.INPUT", "MIDIServer.ADD", "MIDIServer.REMOVE",
                "MIDIServer.REMOVE_IN", "MIDIServer.REMOVE_OOT"}) {
            midiActions.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(midiReceiver, midiActions);
        bridges.add(new WebChannel(this, midiSession));
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            bindDriver(MIDIDriver.class, 0);
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            bindDriver(UsbHostMidiDriver.class, 1);
        }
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
        HashSet drivers;
        synchronized (midiSession) {
            drivers = new HashSet((HashSet) midiSession.drivers);
        }
        for (Object driver : drivers) {
            ((MidiTransport) driver).stop();
        }
        for (ServiceConnection connection : driverConnections) {
            unbindService(connection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(midiReceiver);
        super.onDestroy();
    }

    /** Binds a MIDI driver service; DriverServiceConnection adds it to the session. */
    private void bindDriver(Class<?> service, int type) {
        DriverServiceConnection connection = new DriverServiceConnection(midiSession, type);
        if (bindService(new Intent(this, service), connection, BIND_AUTO_CREATE)) {
            driverConnections.add(connection);
        }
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
