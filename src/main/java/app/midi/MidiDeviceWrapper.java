/*
 * Wraps an opened MidiDevice and builds its endpoints. The constructor creates one OutputEndpoint
 * per output port and one InputEndpoint per input port and stores these sets in the driver's
 * outputPorts and inputPorts maps, keyed by this wrapper. The helper methods give the names and
 * uids the endpoints report. A Bluetooth device's info properties carry the BluetoothDevice.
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

    public MidiDeviceWrapper(MIDIDriver driver, MidiDevice device) {
        this.driver = driver;
        this.device = device;
        HashSet outputs = new HashSet();
        HashSet inputs = new HashSet();
        // The endpoints' constructors call getEndpointUid on this wrapper, so device must be
        // assigned before these loops run.
        for (int port = 0; port < this.device.getInfo().getOutputPortCount(); port++) {
            outputs.add(new OutputEndpoint(this, port));
        }
        for (int port = 0; port < this.device.getInfo().getInputPortCount(); port++) {
            inputs.add(new InputEndpoint(this, port));
        }
        this.driver.outputPorts.put(this, outputs);
        this.driver.inputPorts.put(this, inputs);
    }

    public final String getPortName(int port) {
        String deviceName = getDeviceName();
        // The "#n" suffix depends on the output port count, even when called for an input
        // endpoint. For a device "X" with two output ports, index 0 gives "X #1".
        if (this.device.getInfo().getOutputPortCount() > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(deviceName);
            stringBuilder.append(" #");
            stringBuilder.append(port + 1);
            return stringBuilder.toString();
        }
        return deviceName;
    }

    public final String getPortUid(int port) {
        MidiDeviceInfo info = this.device.getInfo();
        // For Bluetooth devices every port reports the same device address.
        if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) info.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
            return bluetoothDevice.getAddress();
        }
        return getPortName(port);
    }

    public final String getDeviceName() {
        MidiDeviceInfo info = this.device.getInfo();
        BaseBundle properties = this.device.getInfo().getProperties();
        // Bluetooth devices are named by the "name" property and others by "product". A missing
        // property yields null.
        if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
            return properties.getString(MidiDeviceInfo.PROPERTY_NAME);
        }
        return properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
    }

    public final String getEndpointUid(int port) {
        MidiDeviceInfo info = this.device.getInfo();
        // Every port of a Bluetooth device shares the base uid "address:BLE". Only the endpoint
        // suffix ":0" or ":1" separates input from output.
        if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) info.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
            return bluetoothDevice.getAddress() + ":BLE";
        }
        // Index, name and type joined with colons. For example, port 0 of a type-1 device "X"
        // gives "0:X:1", and its OutputEndpoint then uses "0:X:1:1".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(port);
        stringBuilder.append(":");
        stringBuilder.append(getDeviceName());
        stringBuilder.append(":");
        stringBuilder.append(info.getType());
        return stringBuilder.toString();
    }
}
