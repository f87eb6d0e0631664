/*
 * A parsed event made of the ticks to wait before it, a type code and its payload. The constructor
 * takes data first.
 */
package app.midi2;

public final class RawEvent {
    public final int delta;
    public final int type;
    public final byte[] data;

    public RawEvent(byte[] data, int delta, int type) {
        this.delta = delta;
        this.type = type;
        this.data = data;
    }
}
