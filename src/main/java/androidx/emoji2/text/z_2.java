/*
 * One class in several roles, chosen by the constructor its callers use.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

import app.store.SqlEventStore;

public final class z_2 {

    // Transport initializer role: the executor, store and scheduler that f_2 kind 22 works with.
    public Object f;
    public SqlEventStore initStore;
    public v_2 initScheduler;

    public z_2(Executor executor, SqlEventStore store, v_2 scheduler) {
        f = executor;
        initStore = store;
        initScheduler = scheduler;
    }
}
