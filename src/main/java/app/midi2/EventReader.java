/*
 * Base class for track readers. readChunk advances time by the given ticks, then hands every
 * queued event whose delta has elapsed to handleEvent, which writes into output. The bytes
 * collected from one call are returned, or null when nothing was written.
 */
package app.midi2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public abstract class EventReader {
    public int eventIndex = 0;
    public ArrayList events = new ArrayList();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Starts at -1, and resetPosition restores that value.
     */
    public int time = -1;

    public abstract void handleEvent(RawEvent rawEvent);

    public final byte[] readChunk(int ticks) {
        this.time += ticks;
        this.output.reset();
        synchronized (this) {
            while (true) {
                if (this.eventIndex < this.events.size()) {
                    // time counts ticks since the last dispatched event. Example: from -1,
                    // readChunk(5) gives 4. An event with delta 3 is then dispatched, leaving 1,
                    // and a following delta of 2 waits for a later call.
                    if (!(this.time >= ((RawEvent) this.events.get(this.eventIndex)).delta)) {
                        break;
                    }
                    RawEvent rawEvent = (RawEvent) this.events.get(this.eventIndex);
                    this.eventIndex++;
                    this.time -= rawEvent.delta;
                    handleEvent(rawEvent);
                } else {
                    break;
                }
            }
        }
        if (this.output.size() <= 0) {
            return null;
        }
        return this.output.toByteArray();
    }

    /**
     * Locks the same monitor as readChunk, so clearing never interleaves with dispatching.
     */
    public final void clearEvents() {
        synchronized (this) {
            resetPosition();
            this.events.clear();
        }
    }

    public final void resetPosition() {
        this.eventIndex = 0;
        this.time = -1;
    }
}
