package quattro.USB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.bridge.TransportBridge;
import app.bridge.WebChannel;
import app.midi.DriverServiceConnection;
import app.midi.MidiSessionState;
import app.usb.MidiEndpoint;
import app.usb.UsbBulkInputThread;
import quattro.app.BossAppMainActivity;
import standin.StandInUsb;

@RunWith(RobolectricTestRunner.class)
public class UsbHostMidiDriverTest {

    /**
     * The two inputs, and likewise the two outputs, differ only in their last field, which the
     * tests pair with the entity names "Synth (1)" and "Synth (2)".
     */
    static final String IN_0 = "1:2:0:0:2:128:0", IN_1 = "1:2:0:0:2:128:1", OUT_0 = "1:2:0:0:2:0:0", OUT_1 = "1:2:0:0:2:0:1";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the tests: its written() bytes, send() input and closed flag are what the
     * assertions read.
     */
    final StandInUsb.Device synth = new StandInUsb.Device("/dev/bus/usb/001/002", 1, 2, "Synth", 3, 2);
    ActivityController<BossAppMainActivity> controller;
    BossAppMainActivity activity;
    WebChannel midix;

    @Before
    public void install() {
        StandInUsb.install(app);
    }

    @After
    public void stop() {
        // Skips a second destroy when a test has already destroyed the activity; idle() then runs
        // whatever the teardown posted.
        if (activity != null && !activity.isDestroyed()) controller.destroy();
        idle();
    }

    void start() {
        // setup() takes the activity through create, start and resume, and the idle() that follows
        // runs posted start-up work before the bridge is looked up.
        controller = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        activity = controller.get();
        idle();
        // Keeps the bridge whose scheme is "midix"; if none matches, midix stays null.
        for (TransportBridge bridge : activity.bridges) {
            if (bridge.getScheme().equals("midix")) midix = (WebChannel) bridge;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 s in all, draining the main looper each
        // round so that posted callbacks run. On timeout it returns quietly and leaves the failure
        // to the assertion that follows.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    static Map<String, String> names(String endpoints) throws Exception {
        Map<String, String> names = new HashMap<>();
        JSONArray array = new JSONArray(endpoints);
        for (int i = 0; i < array.length(); i++) {
            JSONObject endpoint = array.getJSONObject(i);
            // Every endpoint must belong to the Synth device, so a port from any other attached
            // device fails here.
            assertEquals("Synth", endpoint.getString("MIDIDeviceNameKey"));
            names.put(endpoint.getString("MIDIEndpointUIDKey"), endpoint.getString("MIDIEntityNameKey"));
        }
        return names;
    }

    /**
     * Builds the endpoint JSON that connectInput and connectOutput take; only the UID carries a
     * real value, and the other names are "-".
     */
    static String endpoint(String uid) {
        return new JSONObject(Map.of("MIDIDeviceNameKey", "Synth", "MIDIEntityNameKey", "-",
                "MIDIEndpointUIDKey", uid, "MIDIEndpointIndexKey", "-")).toString();
    }

    List<String> page() {
        // Copies the activity's script queue and then clears it, so each call returns only the
        // messages queued since the previous call.
        List<String> messages = new ArrayList<>(activity.scriptQueue);
        activity.scriptQueue.clear();
        return messages;
    }

    @Test
    public void eachCableOfAMidiInterfaceIsAPortAndOtherInterfacesAreSkipped() throws Exception {
        // Mic is attached with permission too, yet the expected maps hold only the two Synth
        // cables in each direction.
        StandInUsb.attach(app, synth, true);
        StandInUsb.attach(app, new StandInUsb.Device("/dev/bus/usb/001/003", 3, 4, "Mic", 1, 1), true);
        start();
        assertEquals(Map.of(IN_0, "Synth (1)", IN_1, "Synth (2)"), names(midix.getInputs(0)));
        assertEquals(Map.of(OUT_0, "Synth (1)", OUT_1, "Synth (2)"), names(midix.getOutputs(0)));
    }

    @Test
    public void pageBytesGoOutAsUsbMidiPacketsOnTheCable() throws Exception {
        start();
        // The device is attached after start, so it reaches the driver as a new arrival; idle()
        // lets that handling finish before connecting.
        StandInUsb.attach(app, synth, true);
        idle();
        midix.connectOutput(0, endpoint(OUT_1));
        // Each packet is a USB-MIDI header (cable 1 in the high nibble, code index in the low)
        // plus three bytes. 90 3C 64 goes out as 19 90 3C 64. 3E 00 reuses running status 90 and
        // becomes 19 90 3E 00. The SysEx F0 41 10 00 F7 splits into a start packet, 14 F0 41 10,
        // and a two-byte end, 16 00 F7 00, padded with 00.
        midix.send(0, "903C643E00F0411000F7");
        // A status byte that ends one send takes the data bytes of the next.
        midix.send(0, "B0");
        midix.send(0, "0740");
        // Five packets of 4 bytes make the 20 expected bytes, so waiting for 20 waits for the last
        // send.
        await(() -> synth.written().length >= 20);
        assertArrayEquals(new byte[] {0x19, (byte) 0x90, 0x3C, 0x64, 0x19, (byte) 0x90, 0x3E, 0x00,
                0x14, (byte) 0xF0, 0x41, 0x10, 0x16, 0x00, (byte) 0xF7, 0x00, 0x1B, (byte) 0xB0, 0x07, 0x40}, synth.written());
    }

    @Test
    public void devicePacketsReachThePageAcrossReads() throws Exception {
        StandInUsb.attach(app, synth, true);
        start();
        // The handle 1 given here comes back as the third field of each page message; page() then
        // drops the messages queued during start-up.
        midix.connectInput(1, endpoint(IN_1));
        page();
        // The first read stops three bytes into the SysEx start packet 14 F0 41 10, so the driver
        // must hold that partial packet and complete it from the next read.
        synth.send(new byte[] {0x19, (byte) 0x90, 0x3C, 0x64, 0x14, (byte) 0xF0, 0x41});
        // This read completes that packet, carries the SysEx end 16 00 F7 00, and ends with three
        // bytes of a packet for cable 0, for which the test expects no message on input 1.
        synth.send(new byte[] {0x10, 0x16, 0x00, (byte) 0xF7, 0x00, 0x09, (byte) 0x80, 0x3C});
        List<String> messages = new ArrayList<>();
        // addAll returns false while page() yields nothing, so the size check runs only after new
        // messages arrive; the two messages may come in separate polls.
        await(() -> messages.addAll(page()) && messages.size() >= 2);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("midix\fmessage\f1\f903C64\f"));
        // The SysEx arrives as one message although its bytes spanned two reads and two packets.
        assertTrue(messages.get(1), messages.get(1).startsWith("midix\fmessage\f1\fF0411000F7\f"));
    }

    @Test
    public void detachingStopsTheDeviceAndRemovesItsPorts() throws Exception {
        StandInUsb.attach(app, synth, true);
        start();
        // The reader is taken before detach so that its thread can still be checked once the ports
        // are gone; sources is keyed by endpoint UID.
        UsbBulkInputThread reader = ((MidiEndpoint) ((HashMap) activity.midiSession.sources).get(IN_0)).port.inputThread;
        page();
        StandInUsb.detach(app, synth);
        idle();
        // Exactly one change notice reaches the page for the removed device.
        assertEquals(List.of("midix\fchanged"), page());
        assertTrue(((HashMap) activity.midiSession.sources).isEmpty());
        assertTrue(((HashMap) activity.midiSession.destinations).isEmpty());
        assertFalse(reader.isAlive());
        assertTrue(synth.closed);
    }

    @Test
    public void aDeviceWithoutPermissionIsAskedForAndAddedOnlyWhenGranted() throws Exception {
        StandInUsb.Device pad = new StandInUsb.Device("/dev/bus/usb/001/004", 5, 6, "Pad", 3, 1);
        // Both devices are attached without permission, so neither is listed at start.
        StandInUsb.attach(app, synth, false);
        StandInUsb.attach(app, pad, false);
        start();
        assertEquals("[]", midix.getInputs(0));
        // Denying pad's request adds nothing; granting synth's then adds only its two input
        // cables.
        assertTrue(StandInUsb.answer(app, pad, false));
        idle();
        assertEquals("[]", midix.getInputs(0));
        assertTrue(StandInUsb.answer(app, synth, true));
        idle();
        assertEquals(Map.of(IN_0, "Synth (1)", IN_1, "Synth (2)"), names(midix.getInputs(0)));
    }

    @Test
    public void destroyingTheServiceReleasesItsDevices() throws Exception {
        StandInUsb.attach(app, synth, true);
        // Runs the driver service without the activity: create(), then a bind through
        // DriverServiceConnection with a fresh session state.
        ServiceController<UsbHostMidiDriver> service = Robolectric.buildService(UsbHostMidiDriver.class).create();
        new DriverServiceConnection(new MidiSessionState(0), 1).onServiceConnected(null, service.get().onBind(null));
        UsbBulkInputThread reader = ((MidiEndpoint) service.get().getDevices().iterator().next()).port.inputThread;
        service.destroy();
        assertFalse(reader.isAlive());
        assertTrue(synth.closed);
    }

    @Test
    public void closingTheAppReleasesTheDevice() throws Exception {
        StandInUsb.attach(app, synth, true);
        start();
        UsbBulkInputThread reader = ((MidiEndpoint) ((HashMap) activity.midiSession.sources).get(IN_0)).port.inputThread;
        // Destroying the activity alone, with no detach, must stop the reader thread and close the
        // device.
        controller.destroy();
        assertFalse(reader.isAlive());
        assertTrue(synth.closed);
    }
}
