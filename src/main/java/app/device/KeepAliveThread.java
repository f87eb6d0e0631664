/*
 * Background loop that wakes every 100 ms so that clearing mIsRunning stops it promptly. About
 * once a second it writes a four-byte zero packet through the worker's stream and counts it in
 * mLostHeartbeats. When that count exceeds the device's mMaxHeartbeats, it closes the device
 * socket and exits. The device and worker it uses are supplied by the constructor.
 */
package app.device;

import app.bridge.BridgeWorker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class KeepAliveThread extends Thread {
    public BridgeWorker mWorker = null;
    public volatile boolean mIsRunning = true;
    public final RwcDevice mRwcDevice;
    public int mLostHeartbeats = 0;

    public KeepAliveThread(RwcDevice rwcDevice, BridgeWorker worker) {
        mWorker = worker;
        mRwcDevice = rwcDevice;
    }

    @Override
    public final void run() {
        RwcDevice rwcDevice = mRwcDevice;
        long lastTick = System.currentTimeMillis();
        while (mIsRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            long now = System.currentTimeMillis();
            // A tick fires once at least 1000 ms have passed. The base time moves on even when
            // heartbeats are disabled, so the one-second spacing holds.
            if (now - lastTick >= 1000) {
                int maxHeartbeat = rwcDevice.mMaxHeartbeats;
                boolean heartbeatsEnabled = rwcDevice.mHeartbeatsEnabled;
                if (heartbeatsEnabled && maxHeartbeat > 0) {
                    BridgeWorker worker = mWorker;
                    byte[] packet = {0, 0, 0, 0};
                    // Locks the worker just as RwcDevice.send does, so the heartbeat bytes never
                    // interleave with other writes on the same stream.
                    synchronized (worker) {
                        OutputStream stream = (DataOutputStream) worker.output;
                        if (stream != null) {
                            try {
                                stream.write(packet);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    mLostHeartbeats++;
                    // With the default limit of 3, the socket is closed on the fourth send, when
                    // the count of 4 exceeds 3. The loop ends whether or not close throws.
                    if (mLostHeartbeats > maxHeartbeat) {
                        try {
                            rwcDevice.mSocket.close();
                            break;
                        } catch (IOException ignored) {
                            break;
                        }
                    }
                }
                lastTick = now;
            }
        }
        // Clears the worker reference when the loop ends, whatever the reason.
        mWorker = null;
    }
}
