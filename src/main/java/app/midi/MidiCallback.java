/*
 * Endpoint notifications. ConnectionRecord and MidiClientHandle call onEndpointUnmatched when no
 * transport can connect.
 */
package app.midi;

import java.util.HashMap;

public interface MidiCallback {
    void onEndpointConnected(HashMap endpoint);

    void onEndpointUnmatched(HashMap endpoint);

    void onReset();
}
