/*
 * Covers the transport factory's one-time static setup: use before initialization fails, and a
 * second initialize keeps the first component. At startup the scheduler gets a booking for a
 * context that already has a stored event and a recorded next-call time. The test also checks how
 * prepareEvent packs a destination's two optional values into the context extras. The store is
 * seeded and closed before initializing, so the factory finds the rows in the database.
 */
package app.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Context;

import androidx.emoji2.text.StateHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.SqlEventStore;
import app.support.NextRequestTime;
import destination.BackendDestination;
import transport.Priority;

@RunWith(RobolectricTestRunner.class)
public class TransportFactoryTest {

    @Before
    public void notInitialized() {
        // The component is static, so it is cleared before each test to start uninitialized
        // whatever ran before.
        TransportFactory.component = null;
    }

    @Test
    public void getInstanceBeforeInitializeThrows() {
        IllegalStateException e = assertThrows(IllegalStateException.class, TransportFactory::getInstance);
        assertEquals("Not initialized!", e.getMessage());
    }

    @Test
    public void initializeOnceBooksWaitingContextsAndPreparesCctEventsWithDestinationExtras() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TransportContext waiting = new TransportContext("cct", null, Priority.HIGHEST);
        SqlEventStore store = new SqlEventStore(app);
        // Gives the waiting context a row, so that the event inserted below can refer to it by the
        // id that getContextId returns.
        store.recordNextCallTime(new NextRequestTime(0, waiting));
        ContentValues event = new ContentValues();
        event.put("context_id", SqlEventStore.getContextId(store.getDatabase(), waiting));
        store.getDatabase().insert("events", null, event);
        store.close();

        TransportFactory.initialize(app);
        TransportComponent component = TransportFactory.component;
        TransportFactory.initialize(app);
        assertSame(component, TransportFactory.component);
        TransportFactory factory = TransportFactory.getInstance();
        assertSame(factory, TransportFactory.getInstance());

        StateHolder scheduler = (StateHolder) factory.scheduler;
        // Booking happens off the test thread, so this polls up to 100 times at 50 ms, about five
        // seconds, until the scheduler holds an entry.
        for (int i = 0; i < 100 && scheduler.bookings.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, scheduler.bookings.get(waiting)[0]);

        StateHolder handle = factory.prepareEvent(new BackendDestination("a", "b"));
        // Extras are "1$", the first value, a backslash, then the second value. A null first value
        // is written as the text null and a null second value as nothing; with both null there are
        // no extras at all. Priority is DEFAULT even though the waiting context used HIGHEST.
        assertEquals(new TransportContext("cct", "1$a\\b".getBytes(UTF_8), Priority.DEFAULT), handle.transportContext);
        assertSame(factory, handle.transportFactory);
        assertEquals(BackendDestination.SUPPORTED_ENCODINGS, handle.transportEncodings);
        assertArrayEquals("1$null\\b".getBytes(UTF_8), factory.prepareEvent(new BackendDestination(null, "b")).transportContext.extras);
        assertArrayEquals("1$a\\".getBytes(UTF_8), factory.prepareEvent(new BackendDestination("a", null)).transportContext.extras);
        assertNull(factory.prepareEvent(new BackendDestination(null, null)).transportContext.extras);
        component.close();
    }
}
