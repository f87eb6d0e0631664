/*
 * Placeholder for the BLE area (its issue completes it): the members that MultiReceiver uses.
 */
package midi.ble;

import android.bluetooth.BluetoothDevice;

public class BleMidiDevice {
    public BluetoothDevice bluetoothDevice;

    public void close() {
    }
}
