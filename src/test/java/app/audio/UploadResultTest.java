/*
 * Runs AudioDecoder's upload-result task synchronously against a SqlEventStore on Robolectric's
 * SQLite and a StateHolder scheduler. The scheduler's bookings map holds, per context, an attempt
 * number and a time. Each test inserts event rows under the context's id and settles a batch with
 * a response status and wait. It then reads back which rows survive, with what attempt counts, and
 * what the scheduler booked.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.emoji2.text.StateHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.backend.BackendResponse;
import app.clock.Clock;
import app.store.PersistedEvent;
import app.store.SqlEventStore;
import app.support.NextRequestTime;
import app.transport.TransportContext;
import app.upload.Uploader;
import scheduling.ConfigValue;
import scheduling.SchedulerConfig;
import transport.Priority;

/** AudioDecoder's upload-result role on a real SQLite store; the clock reads 1000. */
@RunWith(RobolectricTestRunner.class)
public class UploadResultTest {
    private final TransportContext context = new TransportContext("cct", new byte[]{1, 2}, Priority.DEFAULT);
    private final Clock clock = () -> 1000L;
    private SqlEventStore store;
    private StateHolder scheduler;
    private long contextId;

    @Before
    public void setUp() {
        store = new SqlEventStore(RuntimeEnvironment.getApplication());
        // Recording a next call time first gives the context a row in the store, whose id the
        // event rows then reference.
        store.recordNextCallTime(new NextRequestTime(0, context));
        contextId = SqlEventStore.getContextId(store.getDatabase(), context);
        // DEFAULT priority gets the 30000 ms base delay that the booked times below are built
        // from.
        scheduler = new StateHolder(store, new SchedulerConfig(clock,
                Map.of(Priority.DEFAULT, new ConfigValue(30000L, 86400000L, Collections.emptySet()))));
    }

    @After
    public void tearDown() {
        store.close();
    }

    private long insert(int attempts) {
        ContentValues values = new ContentValues();
        values.put("context_id", contextId);
        values.put("num_attempts", attempts);
        return store.getDatabase().insert("events", null, values);
    }

    /**
     * attempt is the number of the upload attempt being settled; ids name the events in the batch,
     * which need not be all of the context's events.
     */
    private void settle(int status, long wait, TransportContext batchContext, int attempt, long... ids) {
        Uploader uploader = new Uploader();
        uploader.scheduler = scheduler;
        uploader.eventStore = store;
        uploader.clock = clock;
        BackendResponse response = new BackendResponse();
        response.status = status;
        response.nextRequestWaitMillis = wait;
        List<PersistedEvent> batch = new ArrayList<>();
        for (long id : ids) {
            batch.add(new PersistedEvent(id));
        }
        new AudioDecoder(uploader, response, batch, batchContext, attempt).runTask();
    }

    /** Rows of events as "id:attempts". */
    private List<String> events() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = store.getDatabase().rawQuery("SELECT _id, num_attempts FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + ":" + cursor.getInt(1));
            }
        }
        return rows;
    }

    @Test
    public void status2CountsAttemptsPurgesAt16AndBooksTheNextAttempt() {
        // Fifteen earlier attempts plus this one make 16, so worn is deleted, fresh goes to 1 and
        // outside, not in the batch, stays at 3.
        long worn = insert(15);
        long fresh = insert(0);
        long outside = insert(3);
        settle(2, 0, context, 3, worn, fresh);
        assertEquals(List.of(fresh + ":1", outside + ":3"), events());
        // attempt 4: 30 s doubled three times after the clock's 1000
        assertArrayEquals(new long[]{4, 241000}, scheduler.bookings.get(context));
    }

    @Test
    public void status1DeletesTheBatchAndRecordsTheNextRequestTime() {
        long sent = insert(2);
        settle(1, 500, context, 1, sent);
        assertEquals(List.of(), events());
        // Status 1 records the clock's 1000 plus the response's 500 ms wait as the next request
        // time, and books no retry.
        assertEquals(1500, store.getNextCallTime(context));
        assertTrue(scheduler.bookings.isEmpty());
    }

    @Test
    public void otherStatusDeletesTheBatchAndForcesAFirstAttemptWhileEventsRemain() {
        long sent = insert(0);
        long left = insert(0);
        // A stale booking at attempt 5 is there to be replaced.
        scheduler.bookings.put(context, new long[]{5, 0});
        settle(0, 0, context, 5, sent);
        assertEquals(List.of(left + ":0"), events());
        // left still exists, so the booking restarts at attempt 1, due at 1000 + 30000 = 31000.
        assertArrayEquals(new long[]{1, 31000}, scheduler.bookings.get(context));
    }

    @Test
    public void emptyBatchChangesNoEventAndUnknownContextBooksNothing() {
        long kept = insert(15);
        settle(2, 0, context, 1, new long[0]);
        assertEquals(List.of(kept + ":15"), events());
        // An empty batch changes no row, yet status 2 still books attempt 1 + 1 = 2.
        assertEquals(2, scheduler.bookings.get(context)[0]);

        TransportContext unknown = new TransportContext("cct", null, Priority.DEFAULT);
        // A context with null extras has no row in the store; its batch is still deleted by id,
        // and no booking is added for it.
        settle(0, 0, unknown, 1, kept);
        assertEquals(List.of(), events());
        assertEquals(1, scheduler.bookings.size());
    }
}
