package androidx.fragment.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import app.bridge.BridgeWorker;
import app.device.RwcDevice;

/**
 * Handles one discovery reply accepted by the BridgeWorker in worker on socket: reads the
 * device's packet, decodes it with RwcDevice.parseDeviceInfo and adds the device to the worker's
 * talkers (its output Vector) unless it is there already, then closes the socket.
 */
public final class DiscoveryReplyReader implements Runnable {

    // The accepting BridgeWorker and the accepted Socket.
    public Object worker;
    public Object socket;

    @Override
    public final void run() {
        BridgeWorker worker = (BridgeWorker) this.worker;
        Socket socket = (Socket) this.socket;
        try {
            // parseDeviceInfo reads up to byte 67; a shorter packet leaves the rest zero.
            byte[] packet = new byte[68];
            InputStream in = socket.getInputStream();
            for (int n = 0, read; n < packet.length; n += read) {
                read = in.read(packet, n, packet.length - n);
                if (read < 0) {
                    break;
                }
            }
            HashMap info = RwcDevice.parseDeviceInfo(packet, socket.getInetAddress().getHostAddress());
            if (info != null) {
                Vector talkers = (Vector) worker.output;
                synchronized (talkers) {
                    if (!talkers.contains(info)) {
                        talkers.add(info);
                    }
                }
            }
        } catch (IOException e) {
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
