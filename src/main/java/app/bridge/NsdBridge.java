package app.bridge;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.nsd.DiscoveryListener;
import app.nsd.NsdSession;
import app.nsd.ResolveListener;

/**
 * NsdBridge — Network service discovery channel.
 *
 * Searches the local network for services of a given type through
 * NsdManager while holding a Wi-Fi multicast lock.
 */
public final class NsdBridge extends TransportBridge {

    /** Discovery session */
    public NsdSession session;

    /** Channel handed to a newly created session */
    public androidx.emoji2.text.BridgeChannel channel;

    public NsdBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public final String getScheme() {
        return "netservice";
    }

    /**
     * Start a service discovery session and return immediately.
     *
     * @param serviceType mDNS service type to discover (e.g. "_osc._udp.")
     * @return true if a new discovery was started, false if one was already active.
     */
    @JavascriptInterface
    public boolean search(String serviceType) {
        if (session == null) {
            Context context = getActivity();
            NsdSession created = new NsdSession();
            created.busy = new AtomicBoolean(false);
            created.pending = new ConcurrentLinkedQueue<>();
            created.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            created.nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
            created.channel = channel;
            session = created;
        }
        NsdSession current = session;
        if (current.discoveryListener != null) {
            return false;
        }
        WifiManager.MulticastLock lock = current.wifiManager.createMulticastLock("multicastLock");
        current.multicastLock = lock;
        if (lock != null) {
            lock.setReferenceCounted(true);
            current.multicastLock.acquire();
        }
        DiscoveryListener listener = current.discoveryListener = new DiscoveryListener(current);
        current.resolveListener = new ResolveListener(current);
        current.nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
        return true;
    }

    /**
     * Stops discovery.
     */
    @JavascriptInterface
    public void stop() {
        NsdSession current = session;
        if (current != null) {
            DiscoveryListener listener = current.discoveryListener;
            if (listener != null) {
                current.nsdManager.stopServiceDiscovery(listener);
                current.discoveryListener = null;
                WifiManager.MulticastLock lock = current.multicastLock;
                if (lock != null) {
                    lock.release();
                    current.multicastLock = null;
                }
            }
        }
    }

    /**
     * Stops a running discovery and drops the session.
     */
    @Override
    public final void release() {
        NsdSession current = session;
        if (current != null) {
            DiscoveryListener listener = current.discoveryListener;
            if (listener != null) {
                current.nsdManager.stopServiceDiscovery(listener);
                WifiManager.MulticastLock lock = current.multicastLock;
                if (lock != null) {
                    lock.release();
                    current.multicastLock = null;
                }
            }
            session = null;
        }
    }

    /**
     * Stops an in-flight discovery without dropping the service instance.
     */
    @Override
    public final void onReset() {
        stop();
    }
}
