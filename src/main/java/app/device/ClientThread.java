/*
 * Serves one accepted connection: opens data streams on the socket, calls the server's
 * handleClient, then closes the socket. Any IOException ends the thread quietly.
 */
package app.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class ClientThread extends Thread {
    public final SocketServer mServer;
    public final Socket mSocket;

    public ClientThread(SocketServer socketServer, Socket socket) {
        mServer = socketServer;
        mSocket = socket;
    }

    @Override
    public final void run() {
        try {
            new DataInputStream(mSocket.getInputStream());
            new DataOutputStream(mSocket.getOutputStream());
            mServer.handleClient();
            // Reached only when everything before it succeeds; SocketServer.run also closes the
            // socket once this thread is joined.
            mSocket.close();
        } catch (IOException unused) {
        }
    }
}
