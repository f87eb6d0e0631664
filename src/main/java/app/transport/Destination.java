package app.transport;

/**
 * Where events go; prepareEvent accepts a BackendDestination.
 */
public interface Destination {
}
