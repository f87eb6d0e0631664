/*
 * Seeking variant of DataEventHandler. An end event, type 47, sets the owner's position to one
 * past the current time and empties the event list. updateSeekPosition rebuilds the event list
 * from the player's next marker. The swap happens under this object's lock, the same lock that
 * readChunk holds.
 */
package app.midi2;

import java.util.ArrayList;
import java.util.HashMap;

public final class SeekingEventHandler extends DataEventHandler {
    public final MidiPlayer owner;
    public final HashMap tempoChanges = new HashMap();

    public SeekingEventHandler(MidiPlayer midiPlayer) {
        this.owner = midiPlayer;
    }

    @Override
    public final void handleEvent(RawEvent rawEvent) {
        if (rawEvent.type == 47) {
            this.owner.position = this.time + 1;
            clearEvents();
            return;
        }
        super.handleEvent(rawEvent);
    }

    public final void updateSeekPosition() {
        MidiPlayer midiPlayer = this.owner;
        // With no markers the current event list is left unchanged.
        if (midiPlayer.markerCount() == 0) {
            return;
        }
        Marker marker = midiPlayer.nextMarker();
        int rowCount = marker.rowCount;
        // Applies a stored tempo for this marker tick, if one exists, before the start is
        // computed.
        if (tempoChanges.containsKey(Integer.valueOf(marker.tick))) {
            MidiPlayer.setTempo(midiPlayer, (Integer) tempoChanges.get(Integer.valueOf(marker.tick)));
        }
        int steps = Math.abs(midiPlayer.seekOffset);
        int row = marker.row;
        int stride = marker.stride;
        int rowStart = row * stride;
        int offset = marker.offset;
        int start = rowStart + offset;
        int span = rowCount * stride;
        // Start is moved forward by span once per unit of seekOffset's magnitude, with one step
        // fewer when start already lies past the span's last stride. Example: row 2, stride 4,
        // offset 1 and rowCount 3 give start 9 and span 12. Because 9 is greater than 8,
        // seekOffset -2 yields one step, making start 21.
        if (start > span - stride) {
            steps--;
        }
        while (true) {
            int next = steps - 1;
            if (steps <= 0) {
                ArrayList clicks = MidiPlayer.buildChunks(start, marker.stride, rowCount);
                // The reset and the swap happen under the lock that readChunk uses, so a reader
                // sees either the old list or the new list with its position reset.
                synchronized (this) {
                    resetPosition();
                    this.events = clicks;
                }
                return;
            }
            steps = next;
            start += span;
        }
    }
}
