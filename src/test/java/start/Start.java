/*
 * Runs start-up once and prints what it yields: the launcher class the manifest names, the URL
 * loaded into the WebView, the interface class registered for each bridge scheme, the driver
 * services the MIDI session holds, and the script the page receives for a first message. It
 * asserts nothing, so it passes unless start-up throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.TransportBridge;
import quattro.app.BossAppMainActivity;
import standin.StandInMidi;
import standin.StandInUsb;

/** Starts the launcher activity under Robolectric as Android would and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The launch intent comes from the package manager, so the printed launcher is the one the
        // manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The device: Android MIDI and USB host, played by the stand-ins in stubs/, and Bluetooth LE,
        // played by Robolectric's shadows.
        StandInMidi.install(RuntimeEnvironment.getApplication());
        StandInUsb.install(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The activity is built from the given class, with the launch intent handed to it as its
        // starting intent.
        BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class, launch).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        System.out.println("page loaded: " + page.getLastLoadedUrl());
        for (TransportBridge bridge : activity.bridges) {
            System.out.println("JS interface: " + bridge.getScheme() + " -> " + page.getJavascriptInterface(bridge.getScheme()).getClass().getName());
        }
        // Draining the looper lets posted start-up work run before the session's drivers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The session keeps its drivers in a HashSet; their names are printed sorted.
        java.util.TreeSet<String> bound = new java.util.TreeSet<>();
        for (Object driver : (java.util.Set) activity.midiSession.drivers) {
            bound.add(driver.getClass().getName());
        }
        for (String name : bound) {
            System.out.println("service bound: " + name);
        }
        // Marks the page as finished loading; until then queued messages are held back and nothing
        // is evaluated.
        page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
        // The message uses the first bridge's own scheme, with \f separating its fields; the idle
        // below delivers it.
        activity.bridges.get(0).enqueue(activity.bridges.get(0).getScheme() + "\fhello\fworld");
        shadowOf(Looper.getMainLooper()).idle();
        // Prints the onNativeMessage call the page received, or null if no script was evaluated.
        System.out.println("page received: " + page.getLastEvaluatedJavascript());
    }
}
