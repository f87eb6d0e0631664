/*
 * Wraps one output port of an opened MIDI device as a MidiConnection that produces incoming data.
 * open connects the port to a MidiStreamParser, which parses bytes using this object's
 * runningStatus, sysexLength and sysexBuffer. send does nothing, because data only flows from this
 * port to the app. The uid suffix ":1" keeps it apart from the InputEndpoint of the same index,
 * which uses ":0".
 */
package app.midi;

import android.media.midi.MidiOutputPort;
import android.media.midi.MidiSender;

import java.io.IOException;
import java.util.HashMap;

public final class OutputEndpoint implements MidiConnection {
    public final MidiDeviceWrapper device;
    public final MidiStreamParser receiver;
    public final byte[] sysexBuffer;
    public int portIndex;
    public MidiOutputPort outputPort;
    public String uid;
    public byte runningStatus;
    public int sysexLength;


    public OutputEndpoint(MidiDeviceWrapper device, int portIndex) {
        this.device = device;
        this.outputPort = null;
        // portIndex must be set before getEndpointUid is called below.
        this.portIndex = 0;
        this.uid = null;
        this.runningStatus = 0;
        this.sysexLength = 0;
        // Holds one sysex message of up to 512 bytes, including the 0xF0 and 0xF7.
        this.sysexBuffer = new byte[512];
        this.receiver = new MidiStreamParser(this);
        this.portIndex = portIndex;
        this.uid = device.getEndpointUid(this.portIndex) + ":1";
    }

    @Override // app.midi.MidiConnection
    public final void send(byte[] bytes) {}

    @Override
    public final HashMap getProperties() {
        HashMap properties = new HashMap();
        // MIDIEndpointIndexKey holds getPortUid's result, which is the Bluetooth address or the
        // port name.
        properties.put("MIDIDeviceNameKey", this.device.getDeviceName());
        properties.put("MIDIEntityNameKey", this.device.getPortName(this.portIndex));
        properties.put("MIDIEndpointUIDKey", this.uid);
        properties.put("MIDIEndpointIndexKey", this.device.getPortUid(this.portIndex));
        return properties;
    }

    @Override
    public final void open() {
        // Opens only once. If openOutputPort returns null, outputPort stays null and a later open
        // tries again.
        if (this.outputPort == null) {
            MidiOutputPort openOutputPort = this.device.device.openOutputPort(this.portIndex);
            this.outputPort = openOutputPort;
            if (openOutputPort != null) {
                openOutputPort.connect(this.receiver);
            }
        }
    }

    @Override
    public final void close() {
        MidiSender midiSender = this.outputPort;
        if (midiSender != null) {
            // The receiver is disconnected before the port closes, so no more bytes reach the
            // parser.
            midiSender.disconnect(this.receiver);
            try {
                this.outputPort.close();
            } catch (IOException ignored) {
            }
            this.outputPort = null;
            // Parser state is reset so that a half-received sysex or a running status does not
            // carry into the next session.
            this.runningStatus = 0;
            this.sysexLength = 0;
        }
    }
}
