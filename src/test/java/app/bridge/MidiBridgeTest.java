/*
 * Exercises the RWC MIDI bridge against a loopback ServerSocket that stands for the device.
 * connect hands the bridge a JSON device description pointing at that socket. The test then
 * accepts the bridge's connection and reads and writes raw frames on it. A frame is a 4-byte
 * header whose bytes 2 and 3 give a big-endian body length, followed by that body; headers
 * starting with 0 are heartbeats. Page-side effects are checked by polling activity.scriptQueue
 * for form-feed separated messages, and the discovery test talks to the sockets the bridge keeps
 * in its server field.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quattro.app.BossAppMainActivity;

/** The RWC bridge as the launcher registers it, against a loopback ServerSocket playing the device. */
@RunWith(RobolectricTestRunner.class)
public class MidiBridgeTest {

    ActivityController<BossAppMainActivity> controller;
    BossAppMainActivity activity;
    MidiBridge bridge;
    ServerSocket peer;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        activity = controller.get();
        // If several MidiBridge entries were present, the last one would be kept.
        for (TransportBridge b : activity.bridges) {
            if (b instanceof MidiBridge) {
                bridge = (MidiBridge) b;
            }
        }
        // Port 0 picks a free port, and a backlog of 1 suffices because each test accepts at most
        // one link.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void stop() throws Exception {
        // Closing the peer first ends any link still open before the activity goes through pause,
        // stop and destroy.
        peer.close();
        controller.pause().stop().destroy();
    }

    String device(int port) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RWCDeviceAddressKey", "127.0.0.1");
        json.put("RWCDevicePortNoKey", String.valueOf(port));
        for (String key : new String[] {"UID", "Caps", "Image", "Status", "Manufacturer", "Version", "Name"}) {
            // Each remaining key holds its own name in lower case, so RWCDeviceNameKey holds
            // "name", which the tests read back.
            json.put("RWCDevice" + key + "Key", key.toLowerCase());
        }
        return json.toString();
    }

    /** Waits for the next page message that starts with prefix and returns the rest. */
    String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The head message must carry the prefix, so an unexpected message fails the test
            // instead of being skipped. 200 tries 50 ms apart give up after about 10 seconds.
            synchronized (activity.scriptQueue) {
                String head = activity.scriptQueue.poll();
                if (head != null) {
                    assertTrue(head, head.startsWith(prefix));
                    return head.substring(prefix.length());
                }
            }
            Thread.sleep(50);
        }
        fail("no " + prefix);
        return null;
    }

    Socket connect() throws Exception {
        bridge.connect(device(peer.getLocalPort()));
        // accept blocks until the bridge dials in, and the 10-second read timeout keeps a silent
        // app from hanging the test.
        Socket link = peer.accept();
        link.setSoTimeout(10000);
        assertEquals("127.0.0.1", new JSONObject(await("rwc\fconnected\f")).getString("RWCDeviceAddressKey"));
        return link;
    }

    /** Reads one frame from the app, skipping its heartbeats. */
    static byte[] readFrame(Socket link) throws Exception {
        DataInputStream in = new DataInputStream(link.getInputStream());
        byte[] header = new byte[4];
        do {
            in.readFully(header);
        } while (header[0] == 0);
        // For example, header 2,0,0,8 gives a body of 8 bytes and a 12-byte frame.
        byte[] frame = new byte[4 + ((header[2] & 255) << 8 | header[3] & 255)];
        System.arraycopy(header, 0, frame, 0, 4);
        in.readFully(frame, 4, frame.length - 4);
        return frame;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void connectReportsTheDeviceAndDisconnectForgetsIt() throws Exception {
        Socket link = connect();
        assertEquals("name", new JSONObject(bridge.device()).getString("RWCDeviceNameKey"));
        bridge.disconnect();
        assertNull(bridge.device());
        int b;
        // Heartbeat zeros may still arrive after disconnect. Reading past them must reach end of
        // stream, -1, which shows the socket was closed.
        while ((b = link.getInputStream().read()) == 0) {
        }
        assertEquals(-1, b);
        // A disconnect the page asked for posts no closed message.
        synchronized (activity.scriptQueue) {
            assertTrue(activity.scriptQueue.isEmpty());
        }
    }

    @Test
    public void sendWritesOneMidiFrame() throws Exception {
        Socket link = connect();
        bridge.send("903C7F");
        assertArrayEquals(bytes(2, 0, 0, 8, 0, 0, 0, 0, 0x09, 0x90, 0x3C, 0x7F), readFrame(link));
    }

    @Test
    public void framesFromTheDeviceBecomeMessagesAndLevelsUntilItCloses() throws Exception {
        Socket link = connect();
        OutputStream out = link.getOutputStream();
        // A frame whose first header byte is 3 with a 24-byte body. The signed bytes at body
        // offsets 2, 3 and 19 come back as the four peaks asserted below, with -128 reported as
        // -120.
        byte[] meter = new byte[4 + 24];
        meter[0] = 3;
        meter[3] = 24;
        meter[4 + 2] = -10;
        meter[4 + 3] = -128;
        meter[4 + 19] = 5;
        out.write(meter);
        // The 12-byte body is four zero bytes followed by two 4-byte words, and each word yields
        // its own page message.
        out.write(bytes(2, 0, 0, 12, 0, 0, 0, 0, 0x09, 0x90, 0x3C, 0x7F, 0x1C, 0xC5, 0x07, 0x00));
        assertEquals("903C7F", await("rwc\fmessage\f"));
        assertEquals("C507", await("rwc\fmessage\f"));
        float[] peaks = bridge.deviceSession.mLevelUpdateCache;
        assertArrayEquals(new float[] {-10f, -120f, 0f, 5f}, peaks, 0f);
        // Closing from the device side posts closed with the stored device JSON and clears the
        // current device.
        link.close();
        assertEquals("name", new JSONObject(await("rwc\fclosed\f")).getString("RWCDeviceNameKey"));
        assertNull(bridge.device());
    }

    @Test
    public void sysexGoesOutAndComesBackOverTwoWords() throws Exception {
        Socket link = connect();
        bridge.send("F07E7F0601F7");
        byte[] frame = readFrame(link);
        assertArrayEquals(bytes(2, 0, 0, 12, 0, 0, 0, 0, 0x04, 0xF0, 0x7E, 0x7F, 0x07, 0x06, 0x01, 0xF7), frame);
        // Offsets 8 and 12 are the first byte of each 4-byte word. After they are rewritten and
        // the frame is echoed back, it must still give the same sysex string.
        frame[8] = 0x34;
        frame[12] = 0x37;
        link.getOutputStream().write(frame);
        assertEquals("F07E7F0601F7", await("rwc\fmessage\f"));
    }

    @Test
    public void aSilentDeviceIsDroppedAfterTheHeartbeatLimit() throws Exception {
        // keepalive returns the limit it set. With a limit of 1, the app sends one all-zero
        // heartbeat and then drops a peer that stays silent.
        assertEquals(1, bridge.keepalive(1));
        Socket link = connect();
        byte[] heartbeat = new byte[4];
        new DataInputStream(link.getInputStream()).readFully(heartbeat);
        assertArrayEquals(new byte[4], heartbeat);
        await("rwc\fclosed\f");
    }

    @Test
    public void anOversizeBodyDropsTheLink() throws Exception {
        Socket link = connect();
        // Length bytes 0x80 and 0x01 give a body length of 0x8001, which is 32769, and the bridge
        // closes the link instead of reading it.
        link.getOutputStream().write(bytes(2, 0, 0x80, 0x01));
        await("rwc\fclosed\f");
    }

    @Test
    public void aRefusedPortGivesConnectFailed() throws Exception {
        int port = peer.getLocalPort();
        // Closing the listener makes the port refuse the connection. The failure message echoes
        // the port from the request.
        peer.close();
        bridge.connect(device(port));
        assertEquals(String.valueOf(port), new JSONObject(await("rwc\fconnectfailed\f")).getString("RWCDevicePortNoKey"));
        assertNull(bridge.device());
    }

    @Test(expected = JSONException.class)
    public void aMissingKeyIsRejected() throws Exception {
        JSONObject json = new JSONObject(device(peer.getLocalPort()));
        // Without one of the device keys, connect throws JSONException instead of starting a
        // connection.
        json.remove("RWCDeviceCapsKey");
        bridge.connect(json.toString());
    }

    @Test
    public void aDiscoveryReplyIsAddedToTheTalkers() throws Exception {
        byte[] packet = new byte[68];
        System.arraycopy("RDDPv1".getBytes("ISO-8859-1"), 0, packet, 0, 6);
        // Bytes 6 and 7 form 0x1F90, which is 8080, the port the assert expects. Bytes 10 and 11
        // form 0x012C, which is 300, and the expected UID "-12c" is -300 written in hex. The name
        // sits at offset 52.
        packet[6] = 0x1F;
        packet[7] = (byte) 0x90;
        packet[11] = 0x2C;
        packet[10] = 0x01;
        System.arraycopy("Unit".getBytes("ISO-8859-1"), 0, packet, 52, 4);
        // The reply is written over TCP to the port of the ServerSocket held in server.input.
        try (Socket reply = new Socket(InetAddress.getLoopbackAddress(), ((ServerSocket) bridge.server.input).getLocalPort())) {
            reply.getOutputStream().write(packet);
        }
        Vector talkers = (Vector) bridge.server.output;
        // The talker list fills asynchronously, so this waits up to five seconds for the first
        // entry.
        for (int i = 0; i < 100 && talkers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        HashMap talker = (HashMap) talkers.get(0);
        assertEquals("Unit", talker.get("RWCDeviceNameKey"));
        assertEquals(8080, talker.get("RWCDevicePortNoKey"));
        assertEquals("-12c", talker.get("RWCDeviceUIDKey"));
        assertEquals("127.0.0.1", talker.get("RWCDeviceAddressKey"));
    }
}
