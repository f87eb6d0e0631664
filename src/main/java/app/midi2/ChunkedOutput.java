/*
 * A list of MidiEventFilter tracks that are read together. readTracks sets the owner's position to
 * ticks and reads each track for the same tick count in list order. The tracks' bytes are
 * concatenated, and null is returned when no track produced any.
 */
package app.midi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ChunkedOutput extends ArrayList {
    public final MidiPlayer owner;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ChunkedOutput(MidiPlayer midiPlayer) {
        this.owner = midiPlayer;
    }

    public final byte[] readTracks(int ticks) {
        this.owner.position = ticks;
        this.buffer.reset();
        // Every element must be a MidiEventFilter, or the cast below throws ClassCastException.
        int size = size();
        int i = 0;
        while (i < size) {
            Object track = get(i);
            i++;
            byte[] chunk = ((MidiEventFilter) track).readChunk(ticks);
            if (chunk != null) {
                try {
                    buffer.write(chunk);
                } catch (IOException unused) {
                }
            }
        }
        return buffer.size() > 0 ? buffer.toByteArray() : null;
    }
}
