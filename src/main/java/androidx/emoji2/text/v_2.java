/*
 * One class in several roles, chosen by the constructor its callers use.
 */
package androidx.emoji2.text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import app.store.SqlEventStore;
import app.transport.TransportContext;
import app.transport.TransportFactory;
import scheduling.Scheduler;
import scheduling.SchedulerConfig;

public final class v_2 implements Scheduler {

    // Transport handle role (kind 11) and scheduler role (B).
    /** The handle's supported encodings, its transport context and the factory that made it. */
    public Set transportEncodings;
    public TransportContext transportContext;
    public TransportFactory transportFactory;
    /** The scheduler's store and timing, and its booked upload per context: {attempt, due time}. */
    public SqlEventStore schedulerStore;
    public SchedulerConfig schedulerConfig;
    public HashMap<TransportContext, long[]> bookings;

    public v_2(Set encodings, TransportContext context, TransportFactory factory, int kind) {
        transportEncodings = encodings;
        transportContext = context;
        transportFactory = factory;
    }

    public v_2(SqlEventStore store, SchedulerConfig config) {
        schedulerStore = store;
        schedulerConfig = config;
        bookings = new HashMap<>();
    }

    /**
     * Books an upload of the context's events as the given attempt, due after the config's delay
     * for its priority and not before its recorded next request time. Unless forced, a booking of
     * the same or a later attempt stays as it is.
     */
    public synchronized void B(TransportContext context, int attempt, boolean force) {
        long[] booked = bookings.get(context);
        if (!force && booked != null && booked[0] >= attempt) {
            return;
        }
        long due = schedulerConfig.dueTime(context.priority, schedulerStore.getNextCallTime(context), attempt);
        bookings.put(context, new long[]{attempt, due});
    }

    // MIDI controller-state role: controllers h[channel][cc], poly pressure g_2[channel][key] and
    // pitch bend i[channel][lsb, msb], stored while a MidiPlayer seeks; -1 marks a value not set.
    // The fields are Object because other roles keep other things in them.
    public Object h;
    public Object g_2;
    public Object i;

    public v_2() {
        this.h = unset(128);
        this.g_2 = unset(128);
        this.i = unset(2);
    }

    private static byte[][] unset(int size) {
        byte[][] table = new byte[16][size];
        for (byte[] row : table) {
            Arrays.fill(row, (byte) -1);
        }
        return table;
    }

    /** Reset All Controllers (CC 121): every stored value becomes unset again. */
    public void e() {
        for (Object table : new Object[]{this.h, this.g_2, this.i}) {
            for (byte[] row : (byte[][]) table) {
                Arrays.fill(row, (byte) -1);
            }
        }
    }
}
