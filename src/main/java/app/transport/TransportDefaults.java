package app.transport;

import shared.SharedInstance;

/**
 * Keeps one SharedInstance that all callers share as SHARED_LOCK.
 */
public abstract class TransportDefaults {
    public static final SharedInstance SHARED_LOCK = new SharedInstance();
}
