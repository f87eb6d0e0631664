/*
 * Receives a block of MIDI bytes together with its timestamp.
 */
package app.midi;

public interface MidiSink {
    void onMidiData(byte[] data, long timestamp);
}
