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
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import androidx.emoji2.text.BridgeChannel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bridge.AudioBridge;
import app.bridge.BridgeWorker;
import app.bridge.HttpTransportBridge;
import app.bridge.MidiBridge;
import app.bridge.NsdBridge;
import app.bridge.RwcSender;
import app.bridge.SamplerInterface;
import app.bridge.TransportBridge;
import app.bridge.WebChannel;
import app.device.RwcDevice;
import app.events.BridgeHostActivity;
import app.events.MultiReceiver;
import app.events.PaddingInsetsListener;
import app.midi.DriverServiceConnection;
import app.midi.MidiSessionState;
import app.midi.MidiTransport;
import app.ir.IrBridge;
import app.ui.carousel.LayoutChangeListener;
import app.webview.BossBtxBridge;
import app.webview.BossWebChromeClient;
import app.webview.BossWebViewClient;
import app.webview.ScaledWebView;
import layout.OverlayLayoutParams;
import quattro.BLE.CoreMIDIBLEDriver;
import quattro.MIDIClient.MIDIDriver;
import quattro.USB.UsbHostMidiDriver;
import view.WindowInsetsCompat;
import web.HostTask;

public final class BossAppMainActivity extends BridgeHostActivity {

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
        root.addOnLayoutChangeListener(new LayoutChangeListener(1, this));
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
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                overlay.setScale(calculateScale()));
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(0, this);
        root.setOnApplyWindowInsetsListener((v, insets) -> insetsListener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).impl.insets);
        bridges.add(new HttpTransportBridge(this));
        NsdBridge nsd = new NsdBridge(this);
        nsd.channel = new BridgeChannel();
        nsd.channel.bridge = nsd;
        bridges.add(nsd);
        bridges.add(new AudioBridge(this));
        bridges.add(new SamplerInterface(this));
        bridges.add(new IrBridge(this));

        // The networked device: its session reports through the sender, and discovery replies
        // come in on the worker's server socket.
        MidiBridge rwc = new MidiBridge(this);
        RwcDevice device = new RwcDevice();
        RwcSender sender = new RwcSender(rwc);
        device.mDeviceCallback = sender;
        device.mRefHolder.listener = sender;
        rwc.deviceSession = device;
        BridgeWorker replies = new BridgeWorker();
        replies.output = new Vector();
        try {
            replies.input = new ServerSocket(0);
            replies.start();
        } catch (IOException e) {
            // Without the socket no discovery reply comes in; the bridge works all the same.
        }
        rwc.server = replies;
        bridges.add(rwc);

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
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bindDriver(CoreMIDIBLEDriver.class, 2);
        }
        setContentView(root);

        for (TransportBridge bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getScheme());
        }
        webView.loadUrl(START_PAGE);
    }

    /**
     * Percent zoom from the page's CSS pixels to the root's pixels: the fit of the content size
     * when it is known, else the web view's default zoom, the display density.
     */
    public double calculateScale() {
        View root = (View) webView.getParent();
        if (contentWidth > 0 && contentHeight > 0) {
            return Math.min(root.getWidth() * 100.0 / contentWidth, root.getHeight() * 100.0 / contentHeight);
        }
        return getResources().getDisplayMetrics().density * 100;
    }

    /** Hands the files picked for the page's file chooser (request 11) to its kept callback. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && chrome.filePathCallback != null) {
            // What FileChooserParams.parseResult does, without the WebView provider it needs.
            Uri[] files = null;
            if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
                files = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                files = new Uri[] { data.getData() };
            }
            chrome.filePathCallback.onReceiveValue(files);
            chrome.filePathCallback = null;
        }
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
