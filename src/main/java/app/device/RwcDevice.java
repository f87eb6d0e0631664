/*
 * Holds the state of one networked device: socket, worker thread, level cache, SysEx buffers and
 * counts, and two socket servers; the reference server and the holder point back to the device only
 * through WeakReference, which does not keep it reachable. send writes raw bytes through the
 * worker's output stream while holding the worker's lock. disconnect closes the socket, waits for
 * the worker thread, stops both servers and resets the caches. parseDeviceInfo is a static decoder
 * that turns a discovery packet into a map with string keys, and it reads the packet's fixed-width
 * text fields through readCString.
 */
package app.device;

import androidx.emoji2.text.RefHolder;

import app.bridge.BridgeWorker;
import app.bridge.RwcSender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public final class RwcDevice {
    public final byte[] mHeader = new byte[4];
    public final float[] mLevelUpdateCache = new float[4];
    public final byte[] mBuf = new byte[32768];
    /**
     * KeepAliveThread reads this as the limit of unanswered heartbeats; a value of 0 or less stops
     * it sending heartbeats.
     */
    public int mMaxHeartbeats = 3;
    public HashMap mDeviceInfo = null;
    public int mTimeoutSeconds = 5;
    public RwcSender mDeviceCallback = null;
    public InetSocketAddress mSockAddr = null;
    public Socket mSocket = null;
    public BridgeWorker mWorker = null;
    public boolean mConnected = false;
    /**
     * KeepAliveThread sends heartbeats only while this is true.
     */
    public boolean mHeartbeatsEnabled = false;
    public final int[] mSysExLengths = new int[16];
    public final byte[][] mSysExBuffers = new byte[16][512];
    public final ReferenceServer mReferenceServer;
    public final PlainServer mStreamServer;
    public final RefHolder mRefHolder;
    /** Body byte 0 of the device's last type-0 frame with header byte 1 set to 1. */
    public int maxTaps;

    public RwcDevice() {
        // Runs first so the level cache starts at -120.0f rather than the array default of 0.0f.
        reset();
        mRefHolder = new RefHolder(24, false);
        mRefHolder.deviceRef = new WeakReference(this);
        mReferenceServer = new ReferenceServer();
        mReferenceServer.deviceRef = new WeakReference(this);
        mStreamServer = new PlainServer();
    }

    public final void disconnect() {
        // Both disconnect and send lock the device, so send cannot use mWorker while it is being
        // torn down.
        synchronized (this) {
            mConnected = false;
            if (mWorker != null) {
                try {
                    // mSocket is dereferenced with no null check, so it must be set whenever
                    // mWorker is. The socket is closed before the join.
                    mSocket.close();
                } catch (IOException ignored) {
                }
                try {
                    mWorker.join();
                } catch (InterruptedException ignored) {
                }
                mWorker = null;
                mSocket = null;
            }
        }
        // The servers are stopped outside the device lock, and each stopServer waits for its own
        // threads.
        mReferenceServer.stopServer();
        mStreamServer.stopServer();
        mDeviceInfo = null;
        reset();
    }

    /**
     * Zeroes all 16 counts and sets all 4 levels to -120.0f; connection fields are left alone.
     */
    public final void reset() {
        for (int i = 0; i < 16; i++) {
            mSysExLengths[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            mLevelUpdateCache[i] = -120.0f;
        }
    }

    /**
     * Silently drops the bytes when there is no worker, when its output is null, or when the write
     * throws.
     */
    public final synchronized void send(byte[] bytes) {
        BridgeWorker worker = mWorker;
        if (worker != null) {
            synchronized (worker) {
                OutputStream stream = (DataOutputStream) worker.output;
                if (stream != null) {
                    try {
                        stream.write(bytes);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns null unless bytes 0 to 5 read "RDDPv1". The other fields sit at fixed offsets, and
     * the last text field can reach byte 67.
     */
    public static HashMap parseDeviceInfo(byte[] packet, String address) {
        if (!readCString(packet, 0, 6).equals("RDDPv1")) {
            return null;
        }
        String manufacturer = readCString(packet, 20, 16);
        String uidBase = readCString(packet, 36, 8);
        String version = readCString(packet, 44, 8);
        String name = readCString(packet, 52, 16);
        // The port is big-endian in bytes 6 and 7; for example 0x1F, 0x90 gives 8080.
        int port = ((packet[6] & 255) << 8) | (packet[7] & 255);
        // Bytes 8 to 11 form a big-endian int that is appended in hex; for example 00 00 01 2C
        // gives 300, so the uid is uidBase + "-12c".
        int uidNumber = ((packet[8] & 255) << 24) | ((packet[9] & 255) << 16) | ((packet[10] & 255) << 8) | (packet[11] & 255);
        int caps = packet[12] & 255;
        int image = packet[13] & 255;
        int status = packet[14] & 255;
        String uid = uidBase + "-" + Integer.toHexString(uidNumber);
        HashMap info = new HashMap();
        info.put("RWCDeviceAddressKey", address);
        info.put("RWCDevicePortNoKey", port);
        info.put("RWCDeviceUIDKey", uid);
        info.put("RWCDeviceCapsKey", caps);
        info.put("RWCDeviceImageKey", image);
        info.put("RWCDeviceStatusKey", status);
        info.put("RWCDeviceManufacturerKey", manufacturer);
        info.put("RWCDeviceVersionKey", version);
        info.put("RWCDeviceNameKey", name);
        return info;
    }

    /**
     * Counts bytes until the first NUL or until maxLength, whichever comes first, then decodes
     * them as ISO-8859-1; for example "AB\0" with maxLength 6 gives "AB". "?" is returned only if
     * the charset is unsupported.
     */
    public static String readCString(byte[] bytes, int offset, int maxLength) {
        try {
            int length = 0;
            while (length < maxLength && bytes[offset + length] != 0) {
                length++;
            }
            return new String(bytes, offset, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException unused) {
            return "?";
        }
    }
}
