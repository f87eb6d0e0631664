/*
 * Placeholder for the BLE area (its issue completes it): the members that MultiReceiver and
 * DriverServiceConnection use.
 */
package quattro.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import midi.ble.BleDriverBinder;

public class CoreMIDIBLEDriver extends Service {
    public BluetoothAdapter bluetoothAdapter;
    /** Bluetooth address -> BleMidiDevice. */
    public HashMap devices;

    public static void broadcastUpdate(CoreMIDIBLEDriver driver, String address, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(driver).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BleDriverBinder(this);
    }
}
