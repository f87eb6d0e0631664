/*
 * One class in several roles, chosen by the kind its callers pass.
 */
package androidx.fragment.app;

import androidx.emoji2.text.z_2;

import app.transport.TransportContext;

public final class f_2 implements Runnable {
    public final int kind;
    public final Object target;

    public f_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kind 22, transport start-up: books a first upload attempt for each context with events waiting.
        if (kind == 22) {
            z_2 initializer = (z_2) target;
            for (TransportContext context : initializer.initStore.loadActiveContexts()) {
                initializer.initScheduler.B(context, 1, false);
            }
        }
    }
}
