/*
 * Wraps an opened MidiDevice and builds its endpoints. The constructor creates one OutputEndpoint
 * per output port and one InputEndpoint per input port and stores these sets in the driver's
 * outputPorts and inputPorts maps, keyed by this wrapper. The helper methods give the names and
 * uids the endpoints report. Type 3 is MidiDeviceInfo.TYPE_BLUETOOTH, whose info properties carry
 * the BluetoothDevice.
 */
package app.midi;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.os.BaseBundle;

import java.util.HashSet;

import quattro.MIDIClient.MIDIDriver;

public final class MidiDeviceWrapper {
    public final MIDIDriver driver;
    public final MidiDevice device;

    public MidiDeviceWrapper(MIDIDriver mIDIDriver, MidiDevice midiDevice) {
        this.driver = mIDIDriver;
        this.device = midiDevice;
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        // The endpoints' constructors call getEndpointUid on this wrapper, so device must be
        // assigned before these loops run.
        for (int i2 = 0; i2 < this.device.getInfo().getOutputPortCount(); i2++) {
            hashSet.add(new OutputEndpoint(this, i2));
        }
        for (int i3 = 0; i3 < this.device.getInfo().getInputPortCount(); i3++) {
            hashSet2.add(new InputEndpoint(this, i3));
        }
        this.driver.outputPorts.put(this, hashSet);
        this.driver.inputPorts.put(this, hashSet2);
    }

    public final String getPortName(int i2) {
        String deviceName = getDeviceName();
        // The "#n" suffix depends on the output port count, even when called for an input
        // endpoint. For a device "X" with two output ports, index 0 gives "X #1".
        if (this.device.getInfo().getOutputPortCount() > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(deviceName);
            stringBuilder.append(" #");
            stringBuilder.append(i2 + 1);
            return stringBuilder.toString();
        }
        return deviceName;
    }

    public final String getPortUid(int i2) {
        MidiDeviceInfo info = this.device.getInfo();
        // For Bluetooth devices every port reports the same device address.
        if (info.getType() == 3) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) info.getProperties().get("bluetooth_device");
            return bluetoothDevice.getAddress();
        }
        return getPortName(i2);
    }

    public final String getDeviceName() {
        MidiDevice midiDevice = this.device;
        MidiDeviceInfo info = midiDevice.getInfo();
        BaseBundle properties = midiDevice.getInfo().getProperties();
        // Bluetooth devices are named by the "name" property and others by "product". A missing
        // property yields null.
        if (info.getType() == 3) {
            return properties.getString("name");
        }
        return properties.getString("product");
    }

    public final String getEndpointUid(int i2) {
        MidiDeviceInfo info = this.device.getInfo();
        // Every port of a Bluetooth device shares the base uid "address:BLE". Only the endpoint
        // suffix ":0" or ":1" separates input from output.
        if (info.getType() == 3) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) info.getProperties().get("bluetooth_device");
            return bluetoothDevice.getAddress() + ":BLE";
        }
        // Index, name and type joined with colons. For example, port 0 of a type-1 device "X"
        // gives "0:X:1", and its OutputEndpoint then uses "0:X:1:1".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(i2);
        stringBuilder.append(":");
        stringBuilder.append(getDeviceName());
        stringBuilder.append(":");
        stringBuilder.append(info.getType());
        return stringBuilder.toString();
    }
}
