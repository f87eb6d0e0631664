package app.store;

/**
 * An event of an upload batch, by its row id in the events table.
 */
public final class PersistedEvent {
    public final long id;

    public PersistedEvent(long id) {
        this.id = id;
    }
}
