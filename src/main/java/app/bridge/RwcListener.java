package app.bridge;

/** Receives each MIDI message that the RWC device session decodes from the device. */
public interface RwcListener {

    void onMidiMessage(byte[] message);
}
