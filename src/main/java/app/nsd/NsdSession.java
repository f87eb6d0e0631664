/*
 * One discovery session of the netservice bridge: the system services it uses, the multicast lock
 * held while discovery runs, its listeners, and the found services waiting to be resolved; busy is
 * true while one of them is being resolved. channel.bridge is the bridge that results go to.
 */
package app.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import androidx.emoji2.text.BridgeChannel;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdSession {
    public AtomicBoolean busy;
    public ConcurrentLinkedQueue<NsdServiceInfo> pending;
    public WifiManager wifiManager;
    public NsdManager nsdManager;
    public BridgeChannel channel;
    public DiscoveryListener discoveryListener;
    public ResolveListener resolveListener;
    public WifiManager.MulticastLock multicastLock;
}
