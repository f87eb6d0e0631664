/*
 * The "player" bridge: app.audio.AudioPlayer's listeners send its eof, stop and error events
 * through it. It holds nothing to release.
 */
package app.bridge;

public final class PlayerBridge extends TransportBridge {

    public PlayerBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public final String getScheme() {
        return "player";
    }

    @Override
    public final void release() {
    }
}
