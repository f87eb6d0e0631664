/*
 * Socket server with an empty client handler and no extra state.
 */
package app.device;

public final class PlainServer extends SocketServer {
    @Override
    public final void handleClient() {
    }
}
