/*
 * The Bluetooth LE MIDI driver: a bound service that keeps one BleMidiDevice per connected
 * address. connect(address) starts a GATT link; once the device is ready, its source and
 * destination endpoints are listed as this transport's devices and connections and MIDIServer.ADD
 * goes out. A link that drops is removed, and closing it sends MIDIServer.REMOVE_IN, REMOVE_OOT and
 * REMOVE; one that never came up is removed too. Each change is also announced to the device-list
 * screen as a quattro.CoreMIDIBLEDriver.ACTION_GATT_* broadcast with the device's "address". While
 * the service runs, MultiReceiver branch 2 closes every device when the adapter turns off.
 */
package quattro.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.events.MultiReceiver;
import app.midi.MidiConnection;
import app.midi.MidiTransport;
import midi.ble.BleDriverBinder;
import midi.ble.BleMidiDevice;

public class CoreMIDIBLEDriver extends Service implements MidiTransport {
    public static final String ACTION_GATT_CONNECTED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECT_FAILED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED";

    public BluetoothAdapter bluetoothAdapter;
    /** Bluetooth address -> BleMidiDevice, from onCreate to onDestroy. */
    public HashMap<String, BleMidiDevice> devices;
    public final MultiReceiver stateReceiver = new MultiReceiver(2, this);

    public static void broadcastUpdate(CoreMIDIBLEDriver driver, String address, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(driver).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        devices = new HashMap<>();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        stop();
        devices = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BleDriverBinder(this);
    }

    /** Starts a GATT link to the device at address, unless one is kept already. */
    public synchronized void connect(String address) {
        if (!devices.containsKey(address)) {
            devices.put(address, new BleMidiDevice(this, bluetoothAdapter.getRemoteDevice(address)));
        }
    }

    /** A kept device is ready: its endpoints join the lists. */
    public synchronized void onConnected(BleMidiDevice device) {
        String address = device.bluetoothDevice.getAddress();
        if (devices == null || devices.get(address) != device) return;
        device.connected = true;
        broadcastUpdate(this, address, ACTION_GATT_CONNECTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MIDIServer.ADD"));
    }

    /** Forgets and closes a kept device: a ready one is disconnected, any other failed to connect. */
    public synchronized void removeDevice(BleMidiDevice device) {
        String address = device.bluetoothDevice.getAddress();
        if (devices == null || devices.get(address) != device) return;
        devices.remove(address);
        device.close();
        broadcastUpdate(this, address, device.connected ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECT_FAILED);
    }

    public static String uid(MidiConnection endpoint) {
        return endpoint.getProperties().get("MIDIEndpointUIDKey").toString();
    }

    /** The first endpoint in set with the uid of props, or null. */
    static MidiConnection find(HashSet<MidiConnection> set, HashMap props) {
        String uid = props.get("MIDIEndpointUIDKey").toString();
        for (MidiConnection endpoint : set) {
            if (uid.equals(uid(endpoint))) return endpoint;
        }
        return null;
    }

    static ArrayList<HashMap> properties(HashSet<MidiConnection> set) {
        ArrayList<HashMap> list = new ArrayList<>();
        for (MidiConnection endpoint : set) list.add(endpoint.getProperties());
        return list;
    }

    /** The sources of the ready devices. */
    @Override
    public synchronized HashSet<MidiConnection> getDevices() {
        HashSet<MidiConnection> sources = new HashSet<>();
        for (BleMidiDevice device : devices.values()) {
            if (device.connected) sources.add(device.source);
        }
        return sources;
    }

    /** The destinations of the ready devices. */
    @Override
    public synchronized HashSet<MidiConnection> getConnections() {
        HashSet<MidiConnection> destinations = new HashSet<>();
        for (BleMidiDevice device : devices.values()) {
            if (device.connected) destinations.add(device.destination);
        }
        return destinations;
    }

    @Override
    public ArrayList getInputs() {
        return properties(getConnections());
    }

    @Override
    public ArrayList getOutputs() {
        return properties(getDevices());
    }

    @Override
    public MidiConnection findConnection(HashMap props) {
        return find(getDevices(), props);
    }

    @Override
    public MidiConnection createConnection(HashMap props) {
        return find(getConnections(), props);
    }

    /** Devices are connected from the device-list screen, so there is nothing to look for. */
    @Override
    public void start() {
    }

    /** Removes every kept device. */
    @Override
    public synchronized void stop() {
        for (BleMidiDevice device : new ArrayList<>(devices.values())) {
            removeDevice(device);
        }
    }
}
