/*
 * Checks the "netservice" bridge's service search against Robolectric's shadow NsdManager. The
 * test feeds found services to the registered discovery listener, completes resolves by hand
 * through the resolve helper, and reads the resulting page messages from activity.scriptQueue. It
 * also follows the search's multicast lock: held while searching, released by stop, taken afresh
 * by a new search, and released when the activity is destroyed.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class NsdBridgeTest {
    private static final String TYPE = "_osc._udp.";

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    /** Resolves the service the way the system does: it forgets the listener, then calls it back. */
    private static void resolve(ShadowNsdManager nsd, NsdServiceInfo service, int port) throws Exception {
        // Only the first resolve listener registered for the service is used.
        NsdManager.ResolveListener listener = nsd.getResolveListeners(service).get(0);
        // removeResolveListener is private on the shadow, so it is made accessible and invoked
        // through reflection.
        Method forget = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        forget.setAccessible(true);
        forget.invoke(nsd, listener);
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        listener.onServiceResolved(service);
    }

    @Test
    public void searchResolvesFoundServicesOneAtATimeAndStopFreesIt() throws Exception {
        ActivityController<BossAppMainActivity> controller = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        BossAppMainActivity activity = controller.get();
        NsdBridge bridge = (NsdBridge) shadowOf(activity.webView).getJavascriptInterface("netservice");
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));

        assertTrue(bridge.search(TYPE));
        // A second search while one is active returns false and adds no discovery listener, as the
        // count of 1 below shows.
        assertFalse(bridge.search(TYPE));
        WifiManager.MulticastLock lock = bridge.session.multicastLock;
        assertTrue(lock.isHeld());
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());

        NsdServiceInfo a = service("a");
        NsdServiceInfo b = service("b");
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(a);
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(b);
        // Only one resolve runs at a time, so b gets no resolve listener until a's resolve
        // completes. Otherwise resolve(nsd, b, 9001) would have nothing to take.
        assertNull(nsd.getResolveListeners(b));
        resolve(nsd, a, 9000);
        resolve(nsd, b, 9001);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // Each message joins scheme, event, service name, type, host address and port with form
        // feeds, in resolve order.
        assertEquals("netservice\ffound\fa\f" + TYPE + "\f" + host + "\f9000", activity.scriptQueue.poll());
        assertEquals("netservice\ffound\fb\f" + TYPE + "\f" + host + "\f9001", activity.scriptQueue.poll());

        bridge.stop();
        assertFalse(lock.isHeld());
        assertNull(nsd.getDiscoveryListeners(TYPE));
        // After stop, a new search is accepted and holds a fresh multicast lock.
        assertTrue(bridge.search(TYPE));
        lock = bridge.session.multicastLock;
        assertTrue(lock.isHeld());

        controller.destroy();
        assertFalse(lock.isHeld());
        // Destroying the activity releases the lock and clears the session.
        assertNull(bridge.session);
    }
}
