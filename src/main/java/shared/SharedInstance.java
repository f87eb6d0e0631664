package shared;

/**
 * An object shared by identity, as TransportDefaults.SHARED_LOCK.
 */
public final class SharedInstance {
}
