/*
 * One-client-at-a-time TCP server on a port chosen by the system. startServer opens the listening
 * socket and starts a thread that runs run. run accepts a connection, hands it to a ClientThread
 * and joins that thread before it accepts the next. stopServer closes the active client socket,
 * then the listening socket, then joins both threads. lock guards clientThread between the accept
 * loop and stopServer: a client accepted while stopServer runs is closed by it, or, once the
 * listening socket is closed, by run.
 */
package app.device;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketServer implements Runnable {
    public final Object lock = new Object();
    public ClientThread clientThread = null;
    public ServerSocket serverSocket = null;

    public Thread serverThread = null;

    public abstract void handleClient();

    public final synchronized void startServer() {
        try {
            // Port 0 lets the system pick a free port. If opening fails, no thread starts and
            // serverThread stays null.
            serverSocket = new ServerSocket(0);
            Thread thread = new Thread(this);
            serverThread = thread;
            thread.start();
        } catch (IOException ignored) {
        }
    }

    public final synchronized void stopServer() {
        synchronized (lock) {
            if (clientThread != null) {
                try {
                    clientThread.mSocket.close();
                } catch (IOException ignored) {
                }
                try {
                    clientThread.join();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Closing serverSocket makes the blocked accept throw, which ends run, so the join below
        // can return.
        if (serverThread != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            synchronized (lock) {
                if (clientThread != null) {
                    try {
                        clientThread.mSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                serverThread.join();
            } catch (InterruptedException ignored) {
            }
            serverThread = null;
            serverSocket = null;
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                Socket client = serverSocket.accept();
                synchronized (lock) {
                    if (serverSocket.isClosed()) {
                        client.close();
                        return;
                    }
                    ClientThread thread = new ClientThread(this, client);
                    clientThread = thread;
                    thread.start();
                }
                try {
                    // The join happens outside lock, so stopServer can take lock meanwhile and
                    // close the client socket to end the wait.
                    clientThread.join();
                } catch (InterruptedException ignored) {
                }
                synchronized (lock) {
                    clientThread = null;
                }
                client.close();
            } catch (IOException ignored) {
                return;
            }
        }
    }
}
