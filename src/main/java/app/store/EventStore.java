package app.store;

/**
 * Where events wait for upload; SqlEventStore is the one in use.
 */
public interface EventStore {
}
