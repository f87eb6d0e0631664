/*
 * The Bluetooth MIDI device list: scans for devices that advertise the BLE-MIDI service, lists each
 * once as a DeviceEntry (its name, " (Connecting ...)" or " *"), and has the driver connect the one
 * that is tapped. MultiReceiver branch 0 shows the driver's connect, disconnect and failure
 * broadcasts in the rows; BluetoothStateReceiver stops the scan and empties the list when the
 * adapter turns off.
 */
package quattro.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

import app.bridge.BluetoothStateReceiver;
import app.bridge.MidiBluetoothController;
import app.events.DeviceEntry;
import app.events.MultiReceiver;
import jp.co.roland.boss_dual_cube_bass_lx_editor.R;
import midi.ble.BleMidiDevice;
import quattro.BLE.CoreMIDIBLEDriver;

/**
 * Taps are handled by this activity itself, and a tapped position indexes deviceEntries directly
 * because the adapter shows that same list in order.
 */
public class BLEDeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
    /** DeviceEntry items shown in the list. */
    public final ArrayList<DeviceEntry> deviceEntries = new ArrayList<>();
    /**
     * Built in onCreate as an ArrayAdapter over deviceEntries itself, not a copy, so each row
     * shows its entry's toString.
     */
    public BaseAdapter deviceListAdapter;
    public MidiBluetoothController controller;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, since the
     * driver sends its connect, disconnect and failure broadcasts only locally.
     */
    public final MultiReceiver gattReceiver = new MultiReceiver(0, this);
    public BluetoothStateReceiver stateReceiver;
    /** The scanner of the scan in progress, if any. */
    public BluetoothLeScanner leScanner;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each advertising device gives many scan results, so this check on the address keeps
            // at most one entry per device. A second result for an address already listed returns
            // before anything is added.
            String address = result.getDevice().getAddress();
            for (DeviceEntry entry : deviceEntries) {
                if (entry.address.equals(address)) return;
            }
            deviceEntries.add(new DeviceEntry(result.getDevice().getName(), address));
            // The list has just grown, and the shown rows must be refreshed to include it.
            controller.refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_device_list);
        ListView list = findViewById(R.id.device_list);
        deviceListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceEntries);
        list.setAdapter(deviceListAdapter);
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setOnItemClickListener(this);
        // Created before the receivers and the binding below because each of them is handed this
        // controller.
        controller = new MidiBluetoothController(this);

        IntentFilter gattActions = new IntentFilter();
        gattActions.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECTED);
        gattActions.addAction(CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED);
        gattActions.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattActions);
        // Registered with the context, not locally, because ACTION_STATE_CHANGED is a system
        // broadcast.
        stateReceiver = new BluetoothStateReceiver(controller, 1);
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // BIND_AUTO_CREATE starts the driver service if it is not running. controller.driver stays
        // null until the binding delivers it, which onItemClick checks.
        bindService(new Intent(this, CoreMIDIBLEDriver.class), controller, BIND_AUTO_CREATE);

        // From Android 12 (S) a BLE scan and connect need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        // Earlier versions need fine location to get scan results.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // With the permission already held the scan starts at once. Otherwise it starts from
        // onRequestPermissionsResult under request code 1.
        if (checkSelfPermission(needed[0]) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            requestPermissions(needed, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as for an interrupted request, starts no scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startScan();
    }

    public void startScan() {
        // getBluetoothLeScanner gives null while Bluetooth is off, so no scan starts then. Because
        // leScanner stays null, stopScan has nothing to do.
        leScanner = controller.adapter.getBluetoothLeScanner();
        if (leScanner == null) return;
        // Filtering on the BLE-MIDI service UUID keeps other advertising devices out of the list.
        ScanFilter midi = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleMidiDevice.MIDI_SERVICE)).build();
        leScanner.startScan(Collections.singletonList(midi), new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() {
        if (leScanner == null) return;
        try {
            // The scan is stopped by its callback, so this must be the same scanCallback object
            // that startScan passed.
            leScanner.stopScan(scanCallback);
        } catch (IllegalStateException e) {
            // The adapter is already going off, which ends the scan.
        }
        // Clearing leScanner makes a later stopScan, such as the one in onDestroy, return at once.
        leScanner = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceEntry entry = deviceEntries.get(position);
        // Only a disconnected entry reacts to a tap, so taps on a connecting or connected row do
        // nothing. With no driver bound yet, a tap is ignored too.
        if (entry.state != DeviceEntry.STATUS_DISCONNECTED || controller.driver == null) return;
        // The row is marked and refreshed before connect so it shows " (Connecting ...)" at once.
        // The driver's broadcasts then move it on.
        entry.state = DeviceEntry.STATUS_CONNECTING;
        controller.refresh();
        controller.driver.connect(entry.address);
    }

    @Override
    protected void onDestroy() {
        // The scan stops first so no scan result adds to the list during teardown. Unbinding
        // leaves the driver running while the main activity still holds its own binding.
        stopScan();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        unregisterReceiver(stateReceiver);
        unbindService(controller);
        super.onDestroy();
    }
}
