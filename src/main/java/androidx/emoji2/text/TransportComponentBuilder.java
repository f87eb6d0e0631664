/*
 * Builds the transport component for an application context.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executors;

import app.clock.Clock;
import app.clock.WallClock;
import app.profileinstaller.ProfileInstallerCallback;
import app.store.SqlEventStore;
import app.transport.TransportComponent;
import app.transport.TransportFactory;
import scheduling.SchedulerConfig;

public final class TransportComponentBuilder {

    // The context that build() makes the component for.
    public Object context;

    /**
     * One store, one scheduler and, on first use of runtimeProvider, one TransportFactory serve
     * every call of the component's providers.
     */
    public TransportComponent build() {
        Context context = (Context) this.context;
        Clock wallClock = new WallClock();
        Clock uptimeClock = SystemClock::elapsedRealtime;
        SqlEventStore store = new SqlEventStore(context);
        StateHolder scheduler = new StateHolder(store, (SchedulerConfig) new ProfileInstallerCallback().get());
        TransportFactory[] runtime = new TransportFactory[1];
        TransportComponent component = new TransportComponent();
        component.applicationProvider = () -> context;
        component.clockProvider = () -> wallClock;
        component.uptimeClockProvider = () -> uptimeClock;
        component.connectionProvider = () -> store;
        component.runtimeProvider = () -> {
            synchronized (runtime) {
                if (runtime[0] == null) {
                    runtime[0] = new TransportFactory(wallClock, uptimeClock, store, scheduler,
                            new TransportInitializer(Executors.newSingleThreadExecutor(), store, scheduler));
                }
                return runtime[0];
            }
        };
        return component;
    }
}
