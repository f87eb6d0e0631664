/*
 * Holds the providers for the clock, application, runtime, uptime clock and connection. Closing
 * the component closes the event store taken from connectionProvider, which must supply an
 * SqlEventStore.
 */
package app.transport;

import java.io.Closeable;

import inject.Provider;
import app.store.SqlEventStore;
import wiring.Dependency;

/**
 * Holds the providers for the transport dependencies.
 */
public final class TransportComponent implements Closeable {

    public Dependency clockProvider;
    public Provider applicationProvider;
    public Provider runtimeProvider;
    public Provider uptimeClockProvider;
    public Provider connectionProvider;

    @Override
    public final void close() {
        ((SqlEventStore) connectionProvider.get()).close();
    }
}
