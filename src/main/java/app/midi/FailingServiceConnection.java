/*
 * Whatever binder arrives, onServiceConnected throws before reading it, so no driver is ever added
 * through this connection, and disconnects do nothing.
 */
package app.midi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A service connection that accepts no binder: connecting always throws a
 * {@link ClassCastException}.
 */
public final class FailingServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        throw new ClassCastException();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Nothing ever connected, so there is nothing to drop.
    }
}
