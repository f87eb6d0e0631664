/*
 * Queues each found service and has the session's resolve listener resolve them one at a time. A
 * discovery that fails to start frees the session for a new search and reports
 * "netservice\fsearchfailed\f<type>".
 */
package app.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.bridge.NsdBridge;

public final class DiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdSession session;

    public DiscoveryListener(NsdSession session) {
        this.session = session;
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        session.pending.offer(info);
        session.resolveListener.resolveNext();
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        session.discoveryListener = null;
        if (session.multicastLock != null) {
            session.multicastLock.release();
            session.multicastLock = null;
        }
        if (session.channel != null) {
            ((NsdBridge) session.channel.bridge).enqueue("netservice\fsearchfailed\f" + serviceType);
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
