/*
 * Exposes a remote MIDI device session to JavaScript. The page can pass in a JSON device
 * description to connect, read that description back, set heartbeat and timeout values, trigger a
 * broadcast discovery packet and send MIDI messages. Most calls work on the shared deviceSession.
 * Discovery also uses the BridgeWorker in server, whose output is the talkers Vector and whose
 * input is a ServerSocket. Outgoing MIDI bytes are packed into a frame of an 8-byte header plus
 * 4-byte words and handed to the device reached through the session's reference holder. release
 * nulls both fields, so later calls that use them throw NullPointerException.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.RwcDevice;

/**
 * MidiBridge — bridge channel for a remote ("RWC") MIDI device.
 *
 * Connects the device session, sets its keep-alive and timeout values,
 * broadcasts discovery packets and sends MIDI messages to the device.
 */
public final class MidiBridge extends TransportBridge {

    /** Remote MIDI device session */
    public RwcDevice deviceSession;

    /** Worker holding the server socket and the found talkers */
    public BridgeWorker server;

    /**
     * Leaves deviceSession and server unset; they must be assigned before any JavaScript call that
     * dereferences them, since none of those calls checks for null.
     */
    public MidiBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public final String getScheme() {
        return "";
    }

    /**
     * Connects the device session to the described device.
     *
     * The current connection is dropped first.
     *
     * @param anAccessPoint device as key-value elements convertible to JSONObject;
     *        all RWCDevice*Key values are required.
     *
     * @throws JSONException on malformed JSON or a missing key.
     */
    @JavascriptInterface
    public void connect(String anAccessPoint) throws JSONException {
        HashMap<String, String> info = new HashMap<>();

        // All nine keys are read before the session is touched, so malformed text or a missing key
        // throws JSONException and leaves the current connection as it was.
        JSONObject json = new JSONObject(anAccessPoint);

        info.put("RWCDeviceAddressKey",       json.getString("RWCDeviceAddressKey"));
        info.put("RWCDevicePortNoKey",        json.getString("RWCDevicePortNoKey"));
        info.put("RWCDeviceUIDKey",           json.getString("RWCDeviceUIDKey"));
        info.put("RWCDeviceCapsKey",          json.getString("RWCDeviceCapsKey"));
        info.put("RWCDeviceImageKey",         json.getString("RWCDeviceImageKey"));
        info.put("RWCDeviceStatusKey",        json.getString("RWCDeviceStatusKey"));
        info.put("RWCDeviceManufacturerKey",  json.getString("RWCDeviceManufacturerKey"));
        info.put("RWCDeviceVersionKey",       json.getString("RWCDeviceVersionKey"));
        info.put("RWCDeviceNameKey",          json.getString("RWCDeviceNameKey"));

        RwcDevice session = deviceSession;
        session.disconnect();
        session.mDeviceInfo = info;
        session.mReferenceServer.startServer();
        session.mStreamServer.startServer();
        String address = info.get("RWCDeviceAddressKey");
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, but only after
        // the old connection is dropped and both servers are started.
        int port = Integer.parseInt(info.get("RWCDevicePortNoKey"));
        // The connected flag, socket address, a new unconnected Socket and a new worker are all
        // set while holding the session's monitor, so code synchronizing on the same session sees
        // them as one update; the worker starts only after the fields before it are in place.
        synchronized (session) {
            session.mConnected = true;
            session.mSockAddr = new InetSocketAddress(address, port);
            session.mSocket = new Socket();
            (session.mWorker = new BridgeWorker(session)).start();
        }
    }

    /** The connected device.
     *
     * @return the device properties as JSON object string, or null if there are none */
    @JavascriptInterface
    public String device() {
        // The JSON is rebuilt from the stored map on every call; when no map is stored the page
        // receives null.
        if (deviceSession.mDeviceInfo != null) {
            return new JSONObject(deviceSession.mDeviceInfo).toString();
        }
        else {
            return null;
        }
    }

    /** Disconnect the currently connected device. */
    @JavascriptInterface
    public void disconnect() {
        deviceSession.disconnect();
    }

    @JavascriptInterface
    public void discovery() {
        // Clear the talkers cache
        Vector talkers = (Vector) server.output;
        // Cleared under the Vector's own monitor, so threads that add talkers while synchronized
        // on it cannot interleave with the clear.
        synchronized(talkers) {
            talkers.clear();
        }

        // Port of the server socket
        int serverPort = ((ServerSocket) server.input).getLocalPort();

        byte[] sendData = new byte[]{};

        // Any IOException from the address lookup, socket creation or send is swallowed, so the
        // page gets no sign that the broadcast failed.
        try {
            InetAddress broadcast = InetAddress.getByName("");

            DatagramPacket packet = new DatagramPacket(sendData, 8, broadcast, 9314);

            try (DatagramSocket socket = new DatagramSocket()) {
                // Sets SO_BROADCAST on a temporary socket, which try-with-resources closes after
                // the single send.
                socket.setBroadcast(true);

                socket.send(packet);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Sends an input-mode request to the connected device.
     */
    @JavascriptInterface
    public void inputmode(int anInputMode) {
        // The device comes from the reference server's weak reference; get returns null once the
        // referent is collected, and the send then throws NullPointerException.
        RwcDevice device = (RwcDevice) deviceSession.mReferenceServer.deviceRef.get();
        device.send(new byte[]{});
    }

    @JavascriptInterface
    public int keepalive(int aMaxHeartbeats) {
        // The limit is stored before the send, and the stored value is returned to the page as the
        // confirmed setting.
        deviceSession.mMaxHeartbeats = aMaxHeartbeats;
        deviceSession.send(new byte[]{});

        return deviceSession.mMaxHeartbeats;
    }

    /**
     * Sends one MIDI message given as hex string. The message is framed as an
     * 8-byte header (length in bytes 2 and 3) followed by 4-byte words.
     */
    @JavascriptInterface
    public void send(String aMessage) {
        androidx.emoji2.text.RefHolder refHolder = deviceSession.mRefHolder;
        byte[] message = TransportBridge.hexToBytes(aMessage);
        // An empty hex string produces no frame, so nothing is sent.
        if (message.length > 0) {
            // The target device is taken from the weak reference in the session's reference
            // holder.
            RwcDevice target = (RwcDevice) ((WeakReference) refHolder.deviceRef).get();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // The header is byte 2 followed by seven zero bytes; bytes 2 and 3 are overwritten
            // with the size once the word count is known.
            packet.write(2);
            for (int k = 0; k < 7; k++) {
                packet.write(0);
            }

            // Word code of the message type
            int status = message[0] & 0xff;
            int code;
            // For channel messages the high nibble selects the code, mapping 0x80 to 0xE0 onto 8
            // to 14. For 0xF0 to 0xFF the full status byte decides, and unlisted system statuses,
            // 0xF0 among them, get code 0.
            switch (status & 0xf0) {
                case 0x80: code = 8; break;
                case 0x90: code = 9; break;
                case 0xa0: code = 10; break;
                case 0xb0: code = 11; break;
                case 0xc0: code = 12; break;
                case 0xd0: code = 13; break;
                case 0xe0: code = 14; break;
                case 0xf0:
                    switch (status) {
                        case 0xf1:
                        case 0xf3:
                            code = 2;
                            break;
                        case 0xf2:
                            code = 3;
                            break;
                        case 0xf6:
                            code = 5;
                            break;
                        case 0xf8:
                        case 0xfa:
                        case 0xfb:
                        case 0xfc:
                        case 0xfe:
                        case 0xff:
                            code = 15;
                            break;
                        default:
                            code = 0;
                            break;
                    }
                    break;
                default:
                    code = 0;
                    break;
            }

            int remaining = message.length;
            int words = 0;
            // A nonzero code makes one word of code, status and up to two data bytes, padded with
            // zeros when the message is shorter; any bytes after the third are dropped. For
            // example, hex 903C64 becomes the word 09 90 3C 64 with words set to 1.
            if (code > 0) {
                packet.write(code);
                packet.write(message[0]);
                packet.write(remaining > 1 ? message[1] : 0);
                packet.write(remaining > 2 ? message[2] : 0);
                words = 1;
            } else if (status == 0xf0) {
                // System exclusive: split into words of up to three bytes
                int pos = 0;
                // Each pass consumes up to three bytes: code 4 while more than three remain, then
                // 5, 6 or 7 for a last chunk of one, two or three bytes. For example, F0 01 02 03
                // F7 becomes 04 F0 01 02 then 06 03 F7 00, with remaining going 5, 2, -1 and words
                // ending at 2.
                while (remaining > 0) {
                    if (remaining > 3) {
                        packet.write(4);
                        packet.write(message[pos]);
                        packet.write(message[pos + 1]);
                        packet.write(message[pos + 2]);
                        pos += 3;
                    } else if (remaining == 1) {
                        packet.write(5);
                        packet.write(message[pos]);
                        packet.write(0);
                        packet.write(0);
                        pos++;
                    } else if (remaining == 2) {
                        packet.write(6);
                        packet.write(message[pos]);
                        packet.write(message[pos + 1]);
                        packet.write(0);
                        pos += 2;
                    } else {
                        packet.write(7);
                        packet.write(message[pos]);
                        packet.write(message[pos + 1]);
                        packet.write(message[pos + 2]);
                        pos += 3;
                    }
                    // Subtracting 3 even after a shorter last chunk takes remaining to zero or
                    // below, which ends the loop.
                    remaining -= 3;
                    words++;
                }
            }

            // The size is four bytes per word plus four: one word gives 8 (bytes 00 08) and two
            // words give 12. A code-0 status other than 0xF0 leaves words at 0, so only the 8-byte
            // header is sent, with size 4.
            int size = words * 4 + 4;
            byte[] frame = packet.toByteArray();
            // The size is stored big-endian, high byte in frame[2] and low byte in frame[3].
            frame[2] = (byte) (size >> 8 & 0xff);
            frame[3] = (byte) (size & 0xff);
            target.send(frame);
        }
    }

    @JavascriptInterface
    public int timeout(int aTimeout) {
        // Only the session field changes; unlike keepalive, nothing is sent to the device.
        deviceSession.mTimeoutSeconds = aTimeout;
        return aTimeout;
    }

    @JavascriptInterface
    public int timeout() {
        return deviceSession.mTimeoutSeconds;
    }

    @JavascriptInterface
    public int keepalive() {
        return deviceSession.mMaxHeartbeats;
    }

    /**
     * Releases the deviceSession and the server socket.
     */
    @Override
    public final void release() {
        if (server != null) {
            server.listener = null;
            ServerSocket serverSocket = (ServerSocket) server.input;
            if (serverSocket != null) {
                try {
                    // A failing close is ignored, and server is still cleared afterwards.
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
            server = null;
        }

        if (deviceSession != null) {
            // The listener and callback are detached before disconnect, and the callback is
            // cleared again afterwards, so the session ends with no callback even if disconnect
            // sets one.
            deviceSession.mRefHolder.listener = null;
            deviceSession.mDeviceCallback = null;
            deviceSession.disconnect();
            deviceSession.mDeviceCallback = null;
            deviceSession = null;
        }
    }
}
