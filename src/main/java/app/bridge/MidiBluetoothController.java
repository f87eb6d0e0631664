/*
 * The device-list screen's side of Bluetooth MIDI: the adapter, the screen that scans, the driver
 * once it is bound (this is the screen's connection to it), and the entries the screen shows.
 * BluetoothStateReceiver, registered by the screen, stops the scan, drops the driver's devices and
 * empties the list through it when the adapter turns off.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import app.events.DeviceEntry;
import midi.ble.BleDriverBinder;
import midi.ble.BleMidiDevice;
import quattro.Activity.BLEDeviceListActivity;
import quattro.BLE.CoreMIDIBLEDriver;

public final class MidiBluetoothController implements ServiceConnection {
    public final BLEDeviceListActivity screen;
    public final BluetoothAdapter adapter;
    /** The screen's entries. */
    public final ArrayList<DeviceEntry> entries;
    public CoreMIDIBLEDriver driver;

    public MidiBluetoothController(BLEDeviceListActivity screen) {
        this.screen = screen;
        entries = screen.deviceEntries;
        adapter = ((BluetoothManager) screen.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Shows the entries as they are now. */
    public void refresh() {
        screen.deviceListAdapter.notifyDataSetChanged();
    }

    /** Disconnects every device of the driver; each is removed when its link reports the drop. */
    public void disconnect() {
        if (driver != null) {
            for (BleMidiDevice device : driver.devices.values()) device.disconnect();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        driver = ((BleDriverBinder) service).driver;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        driver = null;
    }
}
