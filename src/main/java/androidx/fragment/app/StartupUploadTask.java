/*
 * Run once by a new TransportFactory on its initializer's executor.
 */
package androidx.fragment.app;

import androidx.emoji2.text.TransportInitializer;

import app.transport.TransportContext;

public final class StartupUploadTask implements Runnable {
    public final int kind;
    public final Object target;

    public StartupUploadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kind 22, transport start-up: books a first upload attempt for each context with events waiting.
        if (kind == 22) {
            TransportInitializer initializer = (TransportInitializer) target;
            for (TransportContext context : initializer.store.loadActiveContexts()) {
                initializer.scheduler.schedule(context, 1, false);
            }
        }
    }
}
