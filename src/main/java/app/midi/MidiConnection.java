package app.midi;

import java.util.HashMap;

/** One driver-owned connection to an endpoint. */
public interface MidiConnection {

    /** The endpoint properties, read for their {@code MIDIEndpointUIDKey} entry. */
    HashMap getProperties();

    /** Send MIDI {@code data} to the endpoint. */
    void send(byte[] data);

    /** Open the endpoint. */
    void open();

    /** Close the endpoint and release the connection. */
    void close();
}
