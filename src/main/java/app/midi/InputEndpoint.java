/*
 * Wraps one input port of an opened MIDI device as a MidiConnection that the app writes to. open
 * opens the port once; send forwards the whole byte array while the port is open and otherwise
 * drops it. The uid ends in ":0" to keep it apart from the OutputEndpoint with the same index.
 */
package app.midi;

import android.media.midi.MidiInputPort;
import android.media.midi.MidiReceiver;

import java.io.IOException;
import java.util.HashMap;

public final class InputEndpoint implements MidiConnection {
    public final MidiDeviceWrapper device;
    public final int portIndex;
    public MidiInputPort inputPort;
    public String uid;

    public InputEndpoint(MidiDeviceWrapper device, int portIndex) {
        this.device = device;
        this.inputPort = null;
        this.uid = null;
        this.portIndex = portIndex;
        this.uid = device.getEndpointUid(this.portIndex) + ":0";
    }

    @Override // app.midi.MidiConnection
    public final void send(byte[] bytes) {
        // Bytes sent before open, or after close, are dropped without error.
        MidiReceiver midiReceiver = this.inputPort;
        if (midiReceiver != null) {
            try {
                // An IOException from the port is ignored, so a failed write is not reported to
                // the caller.
                midiReceiver.send(bytes, 0, bytes.length);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public final HashMap getProperties() {
        HashMap properties = new HashMap();
        properties.put("MIDIDeviceNameKey", this.device.getDeviceName());
        properties.put("MIDIEntityNameKey", this.device.getPortName(this.portIndex));
        properties.put("MIDIEndpointUIDKey", this.uid);
        properties.put("MIDIEndpointIndexKey", this.device.getPortUid(this.portIndex));
        return properties;
    }

    @Override
    public final void open() {
        // If openInputPort returns null, the field stays null and a later open tries again.
        if (this.inputPort == null) {
            this.inputPort = this.device.device.openInputPort(this.portIndex);
        }
    }

    @Override
    public final void close() {
        MidiInputPort midiInputPort = this.inputPort;
        if (midiInputPort != null) {
            try {
                midiInputPort.close();
            } catch (IOException ignored) {
            }
            // Cleared even when close threw, so open can reopen the port.
            this.inputPort = null;
        }
    }
}
