/*
 * What MultiReceiver's branch 1 calls on each broadcast: onBroadcast(), which does nothing here.
 */
package androidx.fragment.app;

public class BroadcastCallback {
    public void onBroadcast() {
    }
}
