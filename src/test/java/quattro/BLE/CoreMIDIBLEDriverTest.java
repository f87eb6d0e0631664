/*
 * Runs the BLE-MIDI path end to end. The device list scans and connects to one advertised
 * peripheral, and the main page's midix bridge opens endpoints on it. Bytes sent from the page
 * come out as packets written to the MIDI characteristic, and notifications come back as page
 * messages. A connection interceptor captures the GATT object, its characteristic and the app's
 * callback, then installs a recorder that keeps every written packet. Tests call the app's
 * callback directly to inject notifications, and they drain the page's script queue between steps
 * so that each read sees only new messages.
 */
package quattro.BLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.bridge.TransportBridge;
import app.bridge.WebChannel;
import jp.co.roland.boss_dual_cube_bass_lx_editor.R;
import midi.ble.BleMidiDevice;
import quattro.Activity.BLEDeviceListActivity;
import quattro.app.BossAppMainActivity;

/** Robolectric's Bluetooth shadows play the adapter and a BLE-MIDI peripheral named Synth. */
@RunWith(RobolectricTestRunner.class)
public class CoreMIDIBLEDriverTest {

    /**
     * The peripheral's address, also used as the endpoint index and as the prefix of each endpoint
     * UID.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every packet the app wrote, in order, copied at write time; it is never cleared, so each
     * count covers the whole test.
     */
    final List<byte[]> written = new ArrayList<>();
    BluetoothAdapter adapter;
    BluetoothLeScanner scanner;
    BluetoothDevice synth;
    BluetoothGatt gatt;
    BluetoothGattCallback appCallback;
    BluetoothGattCharacteristic data;
    ActivityController<BossAppMainActivity> main;
    ActivityController<BLEDeviceListActivity> screen;
    ListView list;
    WebChannel midix;

    @Before
    public void peripheral() {
        // Sets up a device with BLE support, both runtime Bluetooth permissions granted and the
        // adapter on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        scanner = adapter.getBluetoothLeScanner();
        synth = adapter.getRemoteDevice(ADDRESS);
        shadowOf(synth).setName("Synth");
        // Advertises the BLE-MIDI service: a complete list of 128-bit service UUIDs.
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(BleMidiDevice.MIDI_SERVICE.getLeastSignificantBits())
                .putLong(BleMidiDevice.MIDI_SERVICE.getMostSignificantBits());
        // Scans report Synth with that record. The length byte 17 covers the type byte and the 16
        // UUID bytes, which are written low half first because advertising data is little-endian.
        shadowOf(scanner).addScanResult(new ScanResult(synth, ScanRecord.parseFromBytes(advert.array()), -40, 0));
        // Runs when the app connects to Synth. It records the GATT object and gives it a MIDI
        // service whose characteristic takes unacknowledged writes and notifications and carries
        // the client configuration descriptor. It also allows notifications on that
        // characteristic.
        shadowOf(synth).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(BleMidiDevice.MIDI_SERVICE, 0);
            data = new BluetoothGattCharacteristic(BleMidiDevice.MIDI_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            data.addDescriptor(new BluetoothGattDescriptor(BleMidiDevice.CLIENT_CONFIG, 0));
            service.addCharacteristic(data);
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            // The app's callback is kept and replaced by the recorder, which forwards to it, so
            // each write is captured before the app sees it complete.
            appCallback = shadow.getGattCallback();
            shadow.setGattCallback(new Recorder(shadow));
        });
    }

    @After
    public void close() {
        if (screen != null) screen.destroy();
        if (main != null) main.destroy();
        // Idling after destruction lets any work the screens posted run inside this test.
        idle();
    }

    /** Passes the stack's callbacks on to the app's, keeping each packet written. */
    final class Recorder extends BluetoothGattCallback {
        final ShadowBluetoothGatt shadow;

        Recorder(ShadowBluetoothGatt shadow) {
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The latest written bytes are copied, so each entry keeps the packet of its own
            // write. Only these four callbacks are forwarded; notifications reach the app's
            // callback directly from the tests.
            written.add(shadow.getLatestWrittenBytes().clone());
            appCallback.onCharacteristicWrite(g, c, status);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openList() {
        screen = Robolectric.buildActivity(BLEDeviceListActivity.class).setup();
        idle();
        // After setup and idling, the scan has reported, so the list already holds the scanned
        // device.
        list = screen.get().findViewById(R.id.device_list);
    }

    String row(int position) {
        // Reads a row's label by asking the list's adapter for that row's view.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Opens the app and, from the page, the list, taps Synth and lets the peripheral accept the link. */
    void connect() {
        main = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        idle();
        // Picks, out of all the main activity's bridges, the one that handles the midix scheme.
        for (TransportBridge bridge : main.get().bridges) {
            if (bridge.getScheme().equals("midix")) midix = (WebChannel) bridge;
        }
        midix.openBluetoothDevices();
        // Robolectric only records the started activity, so the list screen is built separately
        // below.
        assertEquals(BLEDeviceListActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        openList();
        shadowOf(list).performItemClick(0);
        // The peripheral accepts the connection; idling runs what the app does next on the main
        // looper.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /**
     * Describes Synth's endpoint as the page passes it; the tests use the address with :BLE:0 for
     * output and :BLE:1 for input.
     */
    static String endpoint(String uid) {
        return new JSONObject(Map.of("MIDIDeviceNameKey", "Synth", "MIDIEntityNameKey", "Synth",
                "MIDIEndpointUIDKey", uid, "MIDIEndpointIndexKey", ADDRESS)).toString();
    }

    List<String> page() {
        // Copies and then clears the queue of scripts meant for the page, so each call returns
        // only the messages since the last call.
        List<String> messages = new ArrayList<>(main.get().scriptQueue);
        main.get().scriptQueue.clear();
        return messages;
    }

    /** The packet as the peripheral gets it, with its header and timestamp bytes shown as H and T. */
    static String packet(byte[] p) {
        StringBuilder s = new StringBuilder("H");
        // The header byte must have its top bit set and the next bit clear.
        assertEquals(0x80, p[0] & 0xC0);
        boolean stamped = false;
        for (int i = 1; i < p.length; i++) {
            // A top-bit byte that follows a non-timestamp byte is a timestamp, shown as T; the
            // top-bit byte right after a timestamp is a status. For header, timestamp, 90 3C 64,
            // timestamp, 90 3E 64 this gives HT 90 3C 64T 90 3E 64.
            stamped = p[i] < 0 && !stamped;
            s.append(stamped ? "T" : String.format(" %02X", p[i]));
        }
        return s.toString();
    }

    @Test
    public void aScannedMidiDeviceIsListedOnce() {
        openList();
        // A second report of the same device, without a record, must not add a row beside the one
        // already found.
        shadowOf(scanner).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(synth, null, -40, 0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Synth", row(0));
    }

    @Test
    public void tappingConnectsAndTheRowShowsTheState() {
        openList();
        shadowOf(list).performItemClick(0);
        // Tapping starts the connection, and the row shows it at once, before the peripheral
        // answers.
        assertEquals("Synth (Connecting ...)", row(0));
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        assertEquals("Synth *", row(0));
        // Notifications were turned on by writing the standard enable value to the client
        // configuration descriptor.
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                data.getDescriptor(BleMidiDevice.CLIENT_CONFIG).getValue()));
    }

    @Test
    public void aFailedConnectionShowsTheDeviceDisconnected() {
        openList();
        shadowOf(list).performItemClick(0);
        // A disconnect with a nonzero error status is a failed connection: the row falls back to
        // the bare name and the GATT object is closed.
        shadowOf(synth).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Synth", row(0));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void pageBytesAreWrittenAsBleMidiPackets() throws Exception {
        connect();
        midix.connectOutput(0, endpoint(ADDRESS + ":BLE:0"));
        // Two note-ons from one call go into a single packet, each preceded by its own timestamp
        // byte.
        midix.send(0, "903C643E64");
        assertEquals(1, written.size());
        assertEquals("HT 90 3C 64T 90 3E 64", packet(written.get(0)));
    }

    @Test
    public void messagesThatDoNotFitStartANewPacket() throws Exception {
        connect();
        midix.connectOutput(0, endpoint(ADDRESS + ":BLE:0"));
        // Each stamped note-on takes 4 bytes, so the header and four of them fill 17 bytes. A
        // fifth would make 21, more than the 20 bytes the system-exclusive test shows a packet
        // holds, so the fifth starts a second packet.
        midix.send(0, "903C64903E64904064904164904364");
        assertEquals(2, written.size());
        assertEquals("HT 90 3C 64T 90 3E 64T 90 40 64T 90 41 64", packet(written.get(0)));
        assertEquals("HT 90 43 64", packet(written.get(1)));
    }

    @Test
    public void systemExclusiveIsSentInContinuationPacketsAndReceivedWithoutTimestamps() throws Exception {
        connect();
        midix.connectOutput(0, endpoint(ADDRESS + ":BLE:0"));
        // The first packet is full at 20 bytes: header, timestamp, F0 and 17 data bytes. The rest
        // continues after a bare header with no timestamp, and only the closing F7 gets one.
        midix.send(0, "F0000102030405060708090A0B0C0D0E0F10111213F7");
        assertEquals(2, written.size());
        assertEquals("HT F0 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10", packet(written.get(0)));
        assertEquals("H 11 12 13T F7", packet(written.get(1)));

        midix.connectInput(1, endpoint(ADDRESS + ":BLE:1"));
        page();
        // A timing clock F8 arrives inside a system-exclusive message. It is expected to reach the
        // page on its own first, followed by the exclusive message reassembled without its
        // timestamp bytes.
        appCallback.onCharacteristicChanged(gatt, data, new byte[] {(byte) 0x81, (byte) 0x82, (byte) 0xF0, 0x41, 0x10,
                (byte) 0x82, (byte) 0xF8, 0x42, (byte) 0x83, (byte) 0xF7});
        idle();
        List<String> messages = page();
        assertEquals(2, messages.size());
        // Page messages are form-feed separated: midix, message, input port 1, the hex bytes, then
        // further fields that this test does not check.
        assertTrue(messages.get(0), messages.get(0).startsWith("midix\fmessage\f1\fF8\f"));
        assertTrue(messages.get(1), messages.get(1).startsWith("midix\fmessage\f1\fF0411042F7\f"));
    }

    @Test
    public void eachMessageOfANotificationReachesThePageAlone() throws Exception {
        connect();
        midix.connectInput(1, endpoint(ADDRESS + ":BLE:1"));
        page();
        // A note-on, another under running status, then a stamped note-off.
        appCallback.onCharacteristicChanged(gatt, data, new byte[] {(byte) 0x81, (byte) 0x82, (byte) 0x90, 0x3C, 0x64,
                0x3E, 0x64, (byte) 0x83, (byte) 0x80, 0x3C, 0x00});
        idle();
        List<String> messages = page();
        // Running status is expanded, so the second note-on reaches the page with its 90 status
        // restored.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("midix\fmessage\f1\f903C64\f"));
        assertTrue(messages.get(1), messages.get(1).startsWith("midix\fmessage\f1\f903E64\f"));
        assertTrue(messages.get(2), messages.get(2).startsWith("midix\fmessage\f1\f803C00\f"));
    }

    @Test
    public void turningTheAdapterOffClosesDevicesAndEmptiesTheList() throws Exception {
        connect();
        assertEquals("Synth *", row(0));
        midix.connectInput(1, endpoint(ADDRESS + ":BLE:1"));
        midix.connectOutput(0, endpoint(ADDRESS + ":BLE:0"));
        page();
        // Turning off is announced by a state-change broadcast while the adapter reports that it
        // is turning off.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        // The app closes the GATT object, empties the list, stops scanning and tells the page its
        // devices changed; input port 1 is left with no endpoints.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertTrue(page().contains("midix\fchanged"));
        assertEquals("[]", midix.getInputs(1));

        // The adapter is back and the device reconnected: the page's connections carry data both ways.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // A fresh list screen replaces the old one so that it scans again now the adapter is back
        // on.
        screen.destroy();
        openList();
        shadowOf(list).performItemClick(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // Endpoints must be connected again after the device reconnects.
        midix.connectInput(1, endpoint(ADDRESS + ":BLE:1"));
        midix.connectOutput(0, endpoint(ADDRESS + ":BLE:0"));
        page();
        midix.send(0, "903C64");
        // A single packet in written over the whole test shows that nothing was written before
        // this send.
        assertEquals(1, written.size());
        assertEquals("HT 90 3C 64", packet(written.get(0)));
        appCallback.onCharacteristicChanged(gatt, data, new byte[] {(byte) 0x81, (byte) 0x82, (byte) 0x80, 0x3C, 0x00});
        idle();
        List<String> messages = page();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("midix\fmessage\f1\f803C00\f"));
    }
}
