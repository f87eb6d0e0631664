/*
 * Handles type 126 by writing one byte array from pendingData, chosen by the event's first data
 * byte. Type 47 rewinds eventIndex to 0, and every other type is ignored.
 */
package app.midi2;

import java.io.IOException;
import java.util.ArrayList;

public class DataEventHandler extends EventReader {
    public ArrayList pendingData = new ArrayList();

    @Override
    public void handleEvent(RawEvent rawEvent) {
        int type = rawEvent.type;
        if (type != 47) {
            if (type == 126) {
                ArrayList list = this.pendingData;
                // A null or empty pendingData writes nothing.
                if (list == null || list.isEmpty()) {
                    return;
                }
                int size = list.size() - 1;
                try {
                    // The index is clamped into the list's range. With 3 entries, data byte 5
                    // picks index 2 and a negative byte such as -4 picks index 0.
                    this.output.write((byte[]) list.get(Math.max(0, Math.min(rawEvent.data[0], size))));
                    return;
                } catch (IOException unused) {
                    return;
                }
            }
            return;
        }
        this.eventIndex = 0;
    }
}
