/*
 * Process-wide entry point for sending events. initialize builds the shared TransportComponent
 * once from the application context, and getInstance then returns the factory supplied by its
 * runtime provider. Each factory keeps wall and uptime clocks, an event persister and a scheduler,
 * and on construction runs a task built from the initializer on an executor taken from it.
 * prepareEvent turns a BackendDestination into a result for the "cct" backend with DEFAULT
 * priority and extras built from the destination's two values.
 */
package app.transport;

import android.content.Context;

import androidx.emoji2.text.TransportComponentBuilder;
import androidx.emoji2.text.StateHolder;
import androidx.emoji2.text.TransportInitializer;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import app.clock.Clock;
import app.store.EventStore;
import destination.BackendDestination;
import encoding.Encoding;
import transport.Priority;
import scheduling.Scheduler;

/**
 * Shared entry point for sending events; obtained through {@link #getInstance}
 * after {@link #initialize} has been called.
 */
public final class TransportFactory {

    /**
     * volatile, so a component published inside the lock is seen fully built by threads that read
     * it without locking.
     */
    public static volatile TransportComponent component;
    public final Clock wallClock;
    public final Clock uptimeClock;
    public final EventStore eventStore;
    public final Scheduler scheduler;

    public TransportFactory(
            Clock wallClock, Clock uptimeClock,
            EventStore eventStore, Scheduler scheduler, TransportInitializer initializer) {

        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.eventStore = eventStore;
        this.scheduler = scheduler;

        initializer.executor.execute(new androidx.fragment.app.StartupUploadTask(22, initializer));
    }

    public static TransportFactory getInstance() {

        if (component == null) {
            // getInstance must only be called after initialize has run.
            throw new IllegalStateException("Not initialized!");
        }

        return (TransportFactory) component.runtimeProvider.get();
    }

    // Builds the shared component once, on the first call.
    public static void initialize(Context applicationContext) {

        // Double-checked: the unlocked test skips locking once the component is built, and the
        // second test stops two racing threads from both building one.
        if (component == null) {
            synchronized (TransportFactory.class) {
                if (component == null) {
                    TransportComponentBuilder builder = new TransportComponentBuilder();
                    // getClass() throws NullPointerException for a null context before anything is
                    // stored.
                    applicationContext.getClass();
                    builder.context = applicationContext;
                    component = builder.build();
                }
            }
        }
    }

    public StateHolder prepareEvent(final Destination event) {
        Set encodings = event != null ? Collections.unmodifiableSet(BackendDestination.SUPPORTED_ENCODINGS) : Collections.singleton(new Encoding("proto"));
        event.getClass();
        // event must be a BackendDestination, or this cast throws ClassCastException.
        BackendDestination destination = (BackendDestination) event;
        String first = destination.firstValue;
        String second = destination.secondValue;
        // Extras are "1$" + first + "\" + second, or null when both are missing.
        byte[] extras = null;
        // Example: first "a" and second "b" give the UTF-8 bytes of 1$a\b, while a null second
        // gives 1$a\ with nothing after the backslash.
        if (second != null || first != null) {
            StringBuilder sb;
            if (second == null) {
                sb = new StringBuilder("1$");
                sb.append(first);
                sb.append("\\");
                sb.append("");
                extras = sb.toString().getBytes(Charset.forName("UTF-8"));
            } else if (first == null) {
                sb = new StringBuilder("1$");
                sb.append(first);
                sb.append("\\");
                sb.append(second);
                extras = sb.toString().getBytes(Charset.forName("UTF-8"));
            } else {
                sb = new StringBuilder("1$");
                sb.append(first);
                sb.append("\\");
                sb.append(second);
                extras = sb.toString().getBytes(Charset.forName("UTF-8"));
            }
        }
        return new StateHolder(encodings, new TransportContext("cct", extras, Priority.DEFAULT), this, 11);
    }
}
