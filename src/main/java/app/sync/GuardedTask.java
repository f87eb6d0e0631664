package app.sync;

/**
 * Work run in one piece against the event store.
 */
public interface GuardedTask {
    Object runTask();
}
