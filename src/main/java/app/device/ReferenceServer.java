/*
 * Socket server with an empty client handler that keeps a weak device reference.
 */
package app.device;

import java.lang.ref.WeakReference;

public final class ReferenceServer extends SocketServer {
    public WeakReference deviceRef = null;

    @Override
    public final void handleClient() {
    }
}
