package app.bridge;

/**
 * Forwards messages of the device session to the embedding web page as
 * framed "rwc" notifications:
 *   rwc<FD>message<FD><hex bytes>
 */
public final class RwcSender implements RwcListener {

    /** Upcall route back to the JavaScript page */
    public final MidiBridge bridge;

    public RwcSender(MidiBridge bridge) {
        this.bridge = bridge;
    }

    /** Hands a byte[] message from the RWC device session to the page */
    public void sendMessage(byte[] data) {
        String message = "rwc\fmessage\f".concat(TransportBridge.bytesToHex(data.length, data));
        bridge.enqueue(message);
    }

    @Override
    public void onMidiMessage(byte[] message) {
        sendMessage(message);
    }
}
