/*
 * The executor, store and scheduler that a TransportFactory starts its StartupUploadTask with.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

import app.store.SqlEventStore;

public final class TransportInitializer {

    public Executor executor;
    public SqlEventStore store;
    public StateHolder scheduler;

    public TransportInitializer(Executor executor, SqlEventStore store, StateHolder scheduler) {
        this.executor = executor;
        this.store = store;
        this.scheduler = scheduler;
    }
}
