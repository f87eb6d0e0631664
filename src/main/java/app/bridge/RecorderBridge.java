/*
 * The "recorder" bridge: app.audio.RecorderErrorListener sends its stop and error events through
 * it. It holds nothing to release.
 */
package app.bridge;

public final class RecorderBridge extends TransportBridge {

    public RecorderBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public final String getScheme() {
        return "recorder";
    }

    @Override
    public final void release() {
    }
}
