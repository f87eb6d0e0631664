package service;

import android.content.ServiceConnection;

/** A connection to a bound service. */
public interface BoundServiceConnection extends ServiceConnection {
}
