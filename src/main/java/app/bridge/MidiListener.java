/*
 * Turns one device's MIDI callbacks into form-feed separated "midix" text messages queued on a
 * WebChannel. When forwarding is set, incoming data is first passed to the output of this device's
 * entry on the same channel, and then the notification is queued.
 */
package app.bridge;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import app.midi.MidiCallback;
import app.midi.MidiSink;

/**
 * Bridges the MIDI callbacks of one device to the page as "midix" notifications.
 */
public final class MidiListener implements MidiCallback, MidiSink {

    public final WebChannel channel;

    /**
     * Index into channel.devices, and the number written into the connected, connectfailed and
     * message notifications.
     */
    public final int deviceIndex;

    /**
     * Starts false; while true, every incoming data packet is echoed to this device's output.
     */
    public boolean forwarding;

    public MidiListener(WebChannel channel, int deviceIndex) {
        this.channel = channel;
        this.deviceIndex = deviceIndex;
        this.forwarding = false;
    }

    @Override
    public final void onEndpointConnected(HashMap deviceInfo) {
        String message = String.format(Locale.US,
                "midix\fconnected\f%d\f%s",
                deviceIndex,
                new JSONObject(deviceInfo).toString());

        channel.enqueue(message);
    }

    @Override
    public final void onEndpointUnmatched(HashMap deviceInfo) {
        final String EVT_CONNECTFAILED = "midix\fconnectfailed\f%d\f%s";

        String message = String.format(Locale.US, EVT_CONNECTFAILED,
                deviceIndex, new JSONObject(deviceInfo).toString());

        channel.enqueue(message);
    }

    @Override
    public final void onMidiData(byte[] data, long timeStamp) {
        if (forwarding) {
            // An index outside channel.devices throws ArrayIndexOutOfBoundsException here, before
            // any notification is queued.
            channel.devices[deviceIndex].output.send(data);
        }

        final String EVT_MESSAGE = "midix\fmessage\f%d\f%s\f%s";
        String message = String.format(Locale.US, EVT_MESSAGE,
                deviceIndex, TransportBridge.bytesToHex(data.length, data), String.valueOf(timeStamp));

        channel.enqueue(message);
    }

    @Override
    public final void onReset() {
        // Only the listener for device 0 reports a reset, so a reset on any other index queues
        // nothing.
        if (deviceIndex == 0) {
            final String EVT_CHANGED = "midix\fchanged";
            channel.enqueue(EVT_CHANGED);
        }
    }
}
