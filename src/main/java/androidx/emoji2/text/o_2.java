/*
 * One class in several roles, chosen by the constructor its callers use.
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

public final class o_2 {

    // Transport component builder role: b() builds the component for the context in a.
    public Object a;

    /**
     * One store, one scheduler and, on first use of runtimeProvider, one TransportFactory serve
     * every call of the component's providers.
     */
    public TransportComponent b() {
        Context context = (Context) a;
        Clock wallClock = new WallClock();
        Clock uptimeClock = SystemClock::elapsedRealtime;
        SqlEventStore store = new SqlEventStore(context);
        v_2 scheduler = new v_2(store, (SchedulerConfig) new ProfileInstallerCallback().get());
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
                            new z_2(Executors.newSingleThreadExecutor(), store, scheduler));
                }
                return runtime[0];
            }
        };
        return component;
    }
}
