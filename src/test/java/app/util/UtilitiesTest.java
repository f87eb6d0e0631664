/*
 * Groups small checks of shared helpers: content equality of Pair and IntKey, a single computation
 * of a lazy value under contention, binary searches limited to a sorted prefix, and the error
 * codes of the ML exception. It also covers a factory, quiet service unbinding, device list labels
 * and copying a GATT characteristic. Each test builds its own inputs and stands alone.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.engine.EngineFactory;
import app.events.DeviceEntry;
import app.functional.LazyValue;
import app.functional.Pair;
import app.key.IntKey;
import app.mlkit.error.MlKitException;
import app.serviceutil.ServiceUnbinder;
import functions.Producer;
import midi.ble.GattCharacteristicCopy;
import runtime.LambdaBase;
import service.BoundServiceConnection;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void pairAndIntKeyCompareByContent() {
        // Pair equality compares both elements and accepts a null in either place.
        assertEquals(new Pair(1, null), new Pair(1, null));
        assertNotEquals(new Pair(1, null), new Pair(1, 2));
        assertNotEquals(new Pair(null, 2), new Pair(1, 2));
        // The hash is 31 times the first element's hash plus the second's, so (1, 2) gives 31·1 +
        // 2 = 33.
        assertEquals(31 * Integer.valueOf(1).hashCode() + 2, new Pair(1, 2).hashCode());
        assertEquals("(1, null)", new Pair(1, null).toString());

        assertEquals(new IntKey(7), new IntKey(7));
        assertEquals(new IntKey(7).hashCode(), new IntKey(7).hashCode());
        assertNotEquals(new IntKey(7), new IntKey(8));
    }

    /**
     * A producer that counts its invocations, letting the lazy test prove that the initializer ran
     * exactly once.
     */
    static final class Counter extends LambdaBase implements Producer {
        final AtomicInteger calls = new AtomicInteger();
        public Object invoke() {
            calls.incrementAndGet();
            return "value";
        }
    }

    @Test
    public void lazyValueComputesOnceAcrossThreads() throws InterruptedException {
        Counter counter = new Counter();
        LazyValue lazy = new LazyValue(counter);
        // Before the first getValue, toString reports the value as uninitialized instead of
        // computing it.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        // All eight threads block on this latch and are released together, so they race on the
        // first getValue.
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        Object[] seen = new Object[threads.length];
        for (int i = 0; i < threads.length; i++) {
            int slot = i;
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                seen[slot] = lazy.getValue();
            });
            threads[i].start();
        }
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, counter.calls.get());
        for (Object value : seen) {
            assertEquals("value", value);
        }
        // Once the value is computed, the initializer reference is dropped.
        assertNull(lazy.initializer);
        assertEquals("value", lazy.toString());
    }

    @Test
    public void binarySearchesLookOnlyInTheSortedPrefix() {
        // Only the first size elements are searched, so the trailing 0 breaks no ordering.
        // binarySearchInts takes the size, then the value, then the array.
        int[] ints = {1, 3, 7, 0};
        assertEquals(1, ArrayUtils.binarySearchInts(3, 3, ints));
        // A miss returns the bitwise complement of the insertion point: 5 would go between 3 and 7
        // at index 2, giving ~2, which is -3.
        assertEquals(~2, ArrayUtils.binarySearchInts(3, 5, ints));
        assertEquals(~0, ArrayUtils.binarySearchInts(3, 0, ints));
        // 9 lies past the whole prefix {1, 3, 7}, so its insertion point is 3, even though index 3
        // holds a smaller number outside the prefix.
        assertEquals(~3, ArrayUtils.binarySearchInts(3, 9, ints));
        // With size 0 the prefix is empty, so any value inserts at 0.
        assertEquals(~0, ArrayUtils.binarySearchInts(0, 1, ints));

        // The long variant takes the array first, then the size, then the value; the trailing 5 is
        // again outside the searched prefix.
        long[] longs = {10L, 20L, 30L, 5L};
        assertEquals(2, ArrayUtils.binarySearchLongs(longs, 3, 30L));
        assertEquals(~1, ArrayUtils.binarySearchLongs(longs, 3, 15L));
        assertEquals(~3, ArrayUtils.binarySearchLongs(longs, 3, 31L));
        try {
            // A null array throws instead of being treated as empty, even with a nonzero size.
            ArrayUtils.binarySearchInts(1, 1, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void mlKitExceptionRefusesEmptyMessagesAndWrapsWithCode13() throws Exception {
        assertEquals(5, new MlKitException(5, "busy").errorCode);
        try {
            // An empty message is rejected at construction, with the message checked below.
            new MlKitException(5, "");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Provided message must not be empty.", expected.getMessage());
        }
        IllegalStateException cause = new IllegalStateException();
        MlKitException wrapped = new MlKitException(cause);
        // Wrapping a throwable assigns code 13 and keeps the throwable as the cause.
        assertEquals(13, wrapped.errorCode);
        assertSame(cause, wrapped.getCause());
    }

    @Test
    public void engineFactoryMakesANewEngineEachTime() {
        EngineFactory factory = new EngineFactory();
        assertNotSame(factory.createEngine(), factory.createEngine());
    }

    static final class Connection implements BoundServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) { }
        public void onServiceDisconnected(ComponentName name) { }
    }

    @Test
    public void unbindingIsQuietForUnknownConnections() {
        Application app = RuntimeEnvironment.getApplication();
        Connection bound = new Connection();
        // Binding first gives Robolectric a connection that it records as unbound once the helper
        // releases it.
        app.bindService(new Intent(app, Object.class), bound, 0);
        new ServiceUnbinder().unbindServiceQuietly(app, bound);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bound));

        // A context whose unbind always throws the not-registered error; the call below passes
        // only if the helper absorbs it.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public void unbindService(ServiceConnection connection) {
                throw new IllegalArgumentException("Service not registered");
            }
        };
        new ServiceUnbinder().unbindServiceQuietly(refusing, new Connection());
    }

    @Test
    public void deviceEntryShowsItsState() {
        // The label holds only the name, shown as (null) when absent; the address never appears,
        // and the connection state adds a suffix.
        DeviceEntry entry = new DeviceEntry(null, "00:11:22:33:44:55");
        assertEquals("(null)", entry.toString());
        entry.state = DeviceEntry.STATUS_CONNECTING;
        assertEquals("(null) (Connecting ...)", entry.toString());
        entry.state = DeviceEntry.STATUS_CONNECTED;
        assertEquals("(null) *", entry.toString());
    }

    @Test
    public void gattCharacteristicCopyTakesItsSourcesValues() {
        BluetoothGattCharacteristic source = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        source.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The source is attached to a service, so the copy's getService has a service to match.
        service.addCharacteristic(source);

        GattCharacteristicCopy copy = new GattCharacteristicCopy(source, 0);
        assertEquals(source.getUuid(), copy.getUuid());
        assertEquals(source.getProperties(), copy.getProperties());
        assertEquals(source.getPermissions(), copy.getPermissions());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, copy.getWriteType());
        assertSame(service, copy.getService());
        assertEquals(source.getInstanceId(), copy.getInstanceId());
    }
}
