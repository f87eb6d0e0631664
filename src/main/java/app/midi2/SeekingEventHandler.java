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
    public final HashMap channelOffsets = new HashMap();

    public SeekingEventHandler(MidiPlayer midiPlayer) {
        this.owner = midiPlayer;
    }

    @Override
    public final void handleEvent(RawEvent rawEvent) {
        if (rawEvent.type == 47) {
            int i = this.time + 1;
            this.owner.position = i;
            clearEvents();
            return;
        }
        super.handleEvent(rawEvent);
    }

    public final void updateSeekPosition() {
        HashMap hashMap = this.channelOffsets;
        MidiPlayer midiPlayer = this.owner;
        // With no markers the current event list is left unchanged.
        if (midiPlayer.markerCount() == 0) {
            return;
        }
        Marker marker = midiPlayer.nextMarker();
        int rowCount = marker.rowCount;
        // Applies a stored value for this marker tick, if one exists, before the start is
        // computed.
        if (hashMap.containsKey(Integer.valueOf(marker.tick))) {
            MidiPlayer.applyValue(midiPlayer, (Integer) hashMap.get(Integer.valueOf(marker.tick)));
        }
        int abs = Math.abs(midiPlayer.seekOffset);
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
            abs--;
        }
        while (true) {
            int next = abs - 1;
            if (abs <= 0) {
                ArrayList buildChunks = MidiPlayer.buildChunks(start, marker.stride, rowCount);
                // The reset and the swap happen under the lock that readChunk uses, so a reader
                // sees either the old list or the new list with its position reset.
                synchronized (this) {
                    resetPosition();
                    this.events = buildChunks;
                }
                return;
            }
            abs = next;
            start += span;
        }
    }
}
