/*
 * The activity side that bridges talk to: the page's web view, the queue of messages waiting for
 * it, and whether the page is ready to take them. Bridges offer messages under the queue's lock,
 * and one HostTask at a time is posted to the main thread to hand them on.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

import androidx.activity.ComponentActivity;

import app.bridge.BridgeHost;
import app.webview.ScaledWebView;

public abstract class BridgeHostActivity extends ComponentActivity implements BridgeHost {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Messages not yet handed to the page; also the lock for ready and flushPosted. */
    public final Queue<String> scriptQueue = new ArrayDeque<>();
    /** True while the page has finished loading and can receive messages. */
    public boolean ready;
    /** True while a HostTask is posted and has not yet drained the queue. */
    public boolean flushPosted;

    public ScaledWebView webView;
    /** Size of the page's content in CSS pixels, used to fit it to the window; 0 while unknown. */
    public int contentWidth;
    public int contentHeight;
}
