/*
 * Tests the "midix" bridge against a StandInMidi driver with one device, "Synth", plugged in
 * before the activity starts. Tests connect page ports by passing back the endpoint JSON that
 * getInputs or getOutputs listed. They push bytes from either side, then idle the main looper so
 * broadcasts and posted work run before activity.scriptQueue is read. They also inspect the
 * activity's midiSession maps as devices are plugged and unplugged, and check that closing the
 * activity releases the device.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import quattro.app.BossAppMainActivity;
import standin.StandInMidi;

@RunWith(RobolectricTestRunner.class)
public class WebChannelTest {

    ActivityController<BossAppMainActivity> controller;
    BossAppMainActivity activity;
    WebChannel midix;
    StandInMidi.Device synth;

    @Before
    public void start() {
        // The driver is installed and the device plugged before setup, so the activity finds the
        // device at startup.
        StandInMidi.install(RuntimeEnvironment.getApplication());
        synth = StandInMidi.plug("Synth", 1, 1);
        controller = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        activity = controller.get();
        // Lets work posted during setup finish before tests query endpoints.
        idle();
        for (TransportBridge bridge : activity.bridges) {
            if (bridge.getScheme().equals("midix")) midix = (WebChannel) bridge;
        }
    }

    @After
    public void stop() {
        // Some tests destroy the activity themselves, so it is destroyed only if still alive.
        if (!activity.isDestroyed()) controller.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> page() {
        List<String> messages = new ArrayList<>(activity.scriptQueue);
        activity.scriptQueue.clear();
        return messages;
    }

    @Test
    public void deviceBytesReachThePageAsMessages() throws Exception {
        JSONArray inputs = new JSONArray(midix.getInputs(0));
        assertEquals(1, inputs.length());
        // The argument is the page's port index. The UID is the driver's endpoint id, and it is
        // also the key in the session maps checked later.
        assertEquals("0:Synth:1:1", inputs.getJSONObject(0).getString("MIDIEndpointUIDKey"));
        midix.connectInput(0, inputs.getJSONObject(0).toString());
        page();
        // The sysex opened here is finished by the next send. Timestamps show up divided by a
        // million, so 2_000_000 becomes 2.
        synth.send(0, new byte[] {(byte) 0x90, 0x3C, 0x64, (byte) 0xF0, 0x41}, 2_000_000L);
        synth.send(0, new byte[] {0x10, (byte) 0xF7}, 3_000_000L);
        idle();
        // Each message carries the port index, the hex bytes and the timestamp. The joined sysex
        // takes the time of the send that finished it.
        assertEquals(Arrays.asList("midix\fmessage\f0\f903C64\f2", "midix\fmessage\f0\fF04110F7\f3"), page());
    }

    @Test
    public void pageBytesReachTheDeviceInputPort() throws Exception {
        JSONArray outputs = new JSONArray(midix.getOutputs(1));
        assertEquals("0:Synth:1:0", outputs.getJSONObject(0).getString("MIDIEndpointUIDKey"));
        midix.connectOutput(1, outputs.getJSONObject(0).toString());
        // Hex pairs become bytes and reach the device's first input port unchanged, with the
        // channel message and sysex back to back.
        midix.send(1, "B00740F07E7F0601F7");
        assertArrayEquals(new byte[] {(byte) 0xB0, 0x07, 0x40, (byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, (byte) 0xF7},
                synth.received[0].toByteArray());
    }

    @Test
    public void devicesComingAndGoingChangeThePageAndDropTheirEndpoints() throws Exception {
        midix.connectInput(0, new JSONArray(midix.getInputs(0)).getJSONObject(0).toString());
        midix.connectOutput(0, new JSONArray(midix.getOutputs(0)).getJSONObject(0).toString());
        page();
        // Plugging a second device posts one changed message and adds its source to the input
        // list.
        StandInMidi.plug("Pad", 0, 1);
        idle();
        assertEquals(Collections.singletonList("midix\fchanged"), page());
        assertEquals(2, new JSONArray(midix.getInputs(0)).length());

        StandInMidi.unplug(synth);
        idle();
        assertEquals(Collections.singletonList("midix\fchanged"), page());
        HashMap sources = (HashMap) activity.midiSession.sources;
        assertFalse(sources.containsKey("0:Synth:1:1"));
        assertEquals(1, sources.size());
        assertFalse(((HashMap) activity.midiSession.destinations).containsKey("0:Synth:1:0"));
        // The bridge's port entries remain in the connection maps, but their sets are empty. The
        // driver no longer holds a connection on the Synth's port.
        assertEquals(Collections.emptySet(), ((HashMap) activity.midiSession.inputConnections).get(midix.devices[0].input));
        assertEquals(Collections.emptySet(), ((HashMap) activity.midiSession.outputConnections).get(midix.devices[0].output));
        assertNull(synth.connected[0]);
    }

    @Test
    public void inputFromAnUnknownUidIsDropped() throws Exception {
        midix.connectInput(0, new JSONArray(midix.getInputs(0)).getJSONObject(0).toString());
        page();
        // A broadcast whose UID has no known source is dropped instead of being posted to the
        // page.
        Intent input = new Intent("MIDIServer.INPUT").putExtra("uid", "9:Gone:1:1").putExtra("data", new byte[] {(byte) 0xFA});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(input);
        idle();
        assertEquals(Collections.emptyList(), page());
    }

    @Test
    public void connectingAnEndpointNoDriverHasFails() throws Exception {
        page();
        String gone = "{\"MIDIDeviceNameKey\":\"Gone\",\"MIDIEntityNameKey\":\"Gone\","
                + "\"MIDIEndpointUIDKey\":\"9:Gone:1:1\",\"MIDIEndpointIndexKey\":\"Gone\"}";
        // Neither endpoint exists in the driver, so each connect posts connectfailed with its port
        // index and the endpoint JSON, in call order.
        midix.connectInput(1, gone);
        midix.connectOutput(0, gone);
        List<String> messages = page();
        assertEquals(2, messages.size());
        String[] failed = messages.get(0).split("\f");
        assertEquals(Arrays.asList("midix", "connectfailed", "1"), Arrays.asList(failed).subList(0, 3));
        assertEquals("9:Gone:1:1", new JSONObject(failed[3]).getString("MIDIEndpointUIDKey"));
        assertTrue(messages.get(1).startsWith("midix\fconnectfailed\f0\f{"));
    }

    @Test
    public void dataBytesWithoutStatusUseTheRunningStatus() throws Exception {
        midix.connectInput(0, new JSONArray(midix.getInputs(0)).getJSONObject(0).toString());
        page();
        // C5 01 02 gives two C5 messages and B0 07 40 0A 10 gives two B0 messages, because the
        // last status byte is repeated for each run of data bytes.
        synth.send(0, new byte[] {(byte) 0xC5, 0x01, 0x02, (byte) 0xB0, 0x07, 0x40, 0x0A, 0x10}, 5_000_000L);
        idle();
        assertEquals(Arrays.asList("midix\fmessage\f0\fC501\f5", "midix\fmessage\f0\fC502\f5",
                "midix\fmessage\f0\fB00740\f5", "midix\fmessage\f0\fB00A10\f5"), page());

        // A status byte that ends one send takes the data bytes of the next.
        synth.send(0, new byte[] {(byte) 0x90}, 6_000_000L);
        synth.send(0, new byte[] {0x3C, 0x64}, 7_000_000L);
        idle();
        // The message takes the time of the send that completed it.
        assertEquals(Arrays.asList("midix\fmessage\f0\f903C64\f7"), page());
    }

    @Test
    public void closingTheAppReleasesTheDevice() throws Exception {
        midix.connectInput(0, new JSONArray(midix.getInputs(0)).getJSONObject(0).toString());
        // Destroying the activity without disconnecting must still release the driver's port.
        controller.destroy();
        idle();
        assertNull(synth.connected[0]);
    }
}
