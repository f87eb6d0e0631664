/*
 * Routes Android broadcasts to one of several handlers, chosen once at construction by the integer
 * kind, and casts target to the type that branch expects. Branch 0 updates connection states in
 * a device-list activity's DeviceEntry list. Branches 2, 3 and the default branch tear down
 * Bluetooth MIDI state when the adapter starts turning off. Branch 4 keeps a MidiSessionState's
 * uid maps and connection sets in step with MIDIServer broadcasts and passes incoming MIDI data on
 * to sinks. Branch 5 passes USB permission, attach and detach events to a USB host driver. Branch
 * 2 sends, for each device it closes, the same GATT-disconnected action that branch 0 consumes.
 */
package app.events;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import midi.ble.BleMidiDevice;
import app.bridge.MidiBluetoothController;
import app.midi.ConnectionRecord;
import app.midi.MidiCallback;
import app.midi.MidiClientHandle;
import app.midi.MidiConnection;
import app.midi.MidiDeviceRegistration;
import app.midi.MidiSessionState;
import app.midi.MidiSink;
import app.midi.MidiTransport;
import quattro.Activity.BLEDeviceListActivity;
import quattro.BLE.CoreMIDIBLEDriver;
import quattro.USB.UsbHostMidiDriver;

/**
 * Broadcast receiver shared by several components; {@code kind} selects which
 * kind of {@code target} handles the broadcast.
 */
public final class MultiReceiver extends BroadcastReceiver {
    /**
     * Selects the switch branch in onReceive and never changes after construction, so one instance
     * always handles one kind of broadcast; values outside 0 to 5 go to the default branch.
     */
    public final int kind;
    /**
     * Must be an instance of the type the chosen branch casts to, such as a MidiSessionState for
     * kind 4; otherwise onReceive throws ClassCastException on the first broadcast.
     */
    public final Object target;

    public MultiReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            // Only the first entry whose address matches the "address" extra is changed. A connect
            // failure is shown the same as a disconnect, and CONNECTING is never set here. The
            // adapter is refreshed whenever a matching entry exists, even for an action it does
            // not recognise.
            case 0: {
                String actionName = intent.getAction();
                String addr = intent.getStringExtra("address");
                BLEDeviceListActivity activity = (BLEDeviceListActivity) target;
                DeviceEntry entry = null;
                for (DeviceEntry candidate : (ArrayList<DeviceEntry>) activity.deviceEntries) {
                    if (candidate.address.equals(addr)) {
                        entry = candidate; break;
                    }
                }
                if (entry != null) {
                    if (actionName.equals("quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED")) {
                        entry.state = DeviceEntry.STATUS_CONNECTED;
                    } else if (actionName.equals("quattro.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED")) {
                        entry.state = DeviceEntry.STATUS_DISCONNECTED;
                    } else if (actionName.equals("quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED")) {
                        entry.state = DeviceEntry.STATUS_DISCONNECTED;
                    }
                    activity.deviceListAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Ignores the intent and its extras and only calls onBroadcast() on the target.
            case 1: {
                ((androidx.fragment.app.BroadcastCallback) target).onBroadcast();
                return;
            }
            case 2: {
                final CoreMIDIBLEDriver driver = (CoreMIDIBLEDriver) target;
                final String action = intent.getAction();
                if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                    return;
                // Reads the adapter's current state instead of the intent extras, so only
                // STATE_TURNING_OFF starts teardown; STATE_OFF, STATE_ON and other transitions are
                // ignored.
                if (driver.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF &&
                        driver.devices != null) {
                    for (BleMidiDevice device : (Collection<BleMidiDevice>) driver.devices.values()) {
                        device.close();
                        String addr = device.bluetoothDevice.getAddress();
                        // Each closed device is announced with the disconnected action that branch
                        // 0 uses to mark a list entry, keyed by the device's Bluetooth address.
                        CoreMIDIBLEDriver.broadcastUpdate(driver, addr, "quattro.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED");
                    }
                    // Cleared after the loop, not inside it, so the map is not changed while its
                    // values are being iterated.
                    driver.devices.clear();
                }
                return;
            }
            case 3: {
                final MidiBluetoothController bleSession = (MidiBluetoothController) target;
                final String action = intent.getAction();
                if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                    return;
                // The scan is stopped before the session disconnects and clears its entries.
                if (bleSession.adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    bleSession.screen.stopScan();
                    bleSession.disconnect();
                    bleSession.entries.clear();
                }
                return;
            }
            case 4: {
                final String action = intent.getAction();
                // Every map and set change below holds the target's monitor, and the early returns
                // still release it. Other code that touches these collections must lock the same
                // object.
                synchronized (target) {
                    final MidiSessionState session = (MidiSessionState) target;
                    if (action.equals("MIDIServer.INPUT")) {
                        // An unknown uid is one that was never added or was already dropped by
                        // REMOVE_IN, so the data is discarded.
                        String uid = intent.getStringExtra("uid");
                        MidiConnection input = ((HashMap<String, MidiConnection>) session.sources).get(uid);
                        if (input == null) {
                            return;
                        }
                        byte data[] = intent.getByteArrayExtra("data");
                        long msec = intent.getLongExtra("msec", 0);
                        // Every record whose connection set contains this source gets the data; a
                        // source routed to three records produces three onMidiData calls with the
                        // same array and a msec of 0 when that extra is missing.
                        if (session.inputConnections != null)
                            for (ConnectionRecord rec : ((HashMap<ConnectionRecord, Set<MidiConnection>>) session.inputConnections).keySet()) {
                                if (rec == null)
                                    continue;
                                Set<MidiConnection> connections = ((HashMap<ConnectionRecord, Set<MidiConnection>>) session.inputConnections).get(rec);
                                if (connections == null)
                                    continue;
                                if (connections.contains(input)) {
                                    MidiSink sink = (MidiSink) rec.sink;
                                    if (sink != null) {
                                        sink.onMidiData(data, msec);
                                    }
                                }
                            }
                    } else if (action.equals("MIDIServer.ADD")) {
                        // Fills the maps from every transport, with device endpoints as sources
                        // and connection endpoints as destinations, keyed by the
                        // MIDIEndpointUIDKey property's string form. The maps are not cleared
                        // first, so a repeated uid is overwritten, and older entries stay until
                        // REMOVE_IN or REMOVE_OOT drops them.
                        for (MidiTransport transport : (HashSet<MidiTransport>) session.drivers) {
                            for (MidiConnection connection : (HashSet<MidiConnection>) transport.getDevices()) {
                                Object uid = connection.getProperties().get("MIDIEndpointUIDKey");
                                ((HashMap<String, MidiConnection>) session.sources).put(uid.toString(), connection);
                            }
                            for (MidiConnection connection : (HashSet<MidiConnection>) transport.getConnections()) {
                                Object uid = connection.getProperties().get("MIDIEndpointUIDKey");
                                ((HashMap<String, MidiConnection>) session.destinations).put(uid.toString(), connection);
                            }
                        }
                        // After the maps are refreshed, every registration whose callback is set
                        // is told to reset; null registrations and null callbacks are
                        // skipped.
                        for (MidiDeviceRegistration reg : (HashSet<MidiDeviceRegistration>) session.registrations) {
                            if (reg == null)
                                continue;
                            MidiCallback callback = (MidiCallback) reg.callback;
                            if (callback != null)
                                callback.onReset();
                        }
                    } else if (action.equals("MIDIServer.REMOVE")) {
                        // Only resets callbacks; the maps are cleaned by the separate REMOVE_IN
                        // and REMOVE_OOT actions.
                        for (MidiDeviceRegistration reg : (HashSet<MidiDeviceRegistration>) session.registrations) {
                            if (reg == null)
                                continue;
                            MidiCallback callback = (MidiCallback) reg.callback;
                            if (callback != null)
                                callback.onReset();
                        }
                    } else {
                        // Both removal actions need the "uids" array and change nothing without
                        // it; any other action that carries uids matches neither check below and
                        // does nothing.
                        String[] uids = intent.getStringArrayExtra("uids");
                        if (uids == null) {
                            return;
                        }
                        if (action.equals("MIDIServer.REMOVE_IN")) {
                            // Uids not found in sources are skipped. Example: uids {"a","x"} with
                            // only "a" known removes "a" from sources and then strips its
                            // connection from every input set, so a record routed only to it is
                            // left with an empty set.
                            Set<MidiConnection> removed = new HashSet<MidiConnection>();
                            for (int i = 0; i < uids.length; i++) {
                                MidiConnection connection = ((HashMap<String, MidiConnection>) session.sources).get(uids[i]);
                                if (connection != null) {
                                    ((HashMap<String, MidiConnection>) session.sources).remove(uids[i]);
                                    removed.add(connection);
                                }
                            }
                            for (ConnectionRecord rec : ((HashMap<ConnectionRecord, Set<MidiConnection>>) session.inputConnections).keySet()) {
                                if (rec == null)
                                    continue;
                                Set<MidiConnection> connections = ((HashMap<ConnectionRecord, Set<MidiConnection>>) session.inputConnections).get(rec);
                                if (connections == null)
                                    continue;
                                connections.removeAll(removed);
                            }
                        } else if (action.equals("MIDIServer.REMOVE_OOT")) {
                            // Mirrors REMOVE_IN for destinations: matching uids leave the
                            // destinations map, and their connections are removed from every
                            // output set keyed by client handle.
                            Set<MidiConnection> removed = new HashSet<MidiConnection>();
                            for (int i = 0; i < uids.length; i++) {
                                MidiConnection connection = ((HashMap<String, MidiConnection>) session.destinations).get(uids[i]);
                                if (connection != null) {
                                    ((HashMap<String, MidiConnection>) session.destinations).remove(uids[i]);
                                    removed.add(connection);
                                }
                            }
                            for (MidiClientHandle rec : ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).keySet()) {
                                if (rec == null)
                                    continue;
                                Set<MidiConnection> connections = ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).get(rec);
                                if (connections == null)
                                    continue;
                                connections.removeAll(removed);
                            }
                        }
                    }
                }
                return;
            }
            case 5: {
                final UsbHostMidiDriver driver = (UsbHostMidiDriver) target;
                final String action = intent.getAction();
                // For every action, intents without a device extra are ignored.
                final UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (dev != null) {
                    if ("quattro.USB.USB_PERMISSION".equals(action)) {
                        // A missing grant extra reads as false, so only an explicit grant reaches
                        // onPermissionGranted, and a denial is dropped without any call.
                        boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (permission) {
                            driver.onPermissionGranted(dev);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        driver.onDeviceAttached(dev);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        driver.onDeviceDetached(dev);
                    }
                }
                return;
            }
            default: {
                // Every kind outside 0 to 5 lands here, so target must then be a
                // MidiBluetoothController.
                final MidiBluetoothController bleSession = (MidiBluetoothController) target;
                final String action = intent.getAction();
                if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                    return;
                if (bleSession.adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    bleSession.screen.stopScan();
                    // Devices are closed, but the driver's own map is not cleared; only
                    // entries is cleared next.
                    if (bleSession.driver != null)
                        for (BleMidiDevice d : (Collection<BleMidiDevice>) bleSession.driver.devices.values()) {
                            d.close();
                        }
                    bleSession.entries.clear();
                    // Runs after the clear, so entries is already empty when it is called.
                    bleSession.refresh();
                }
                return;
            }
        }
    }
}
