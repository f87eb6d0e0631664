/*
 * Endpoint notifications. ConnectionRecord calls onEndpointUnmatched when no transport can
 * connect.
 */
package app.midi;

import java.util.HashMap;

public interface MidiCallback {
    void onEndpointAdded(HashMap hashMap);

    void onEndpointUnmatched(HashMap hashMap);

    void onReset();
}
