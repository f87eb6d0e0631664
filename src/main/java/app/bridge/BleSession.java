/*
 * Placeholder for the BLE area (its issue completes it): the members that MultiReceiver branch 3
 * uses.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

public class BleSession {
    public BluetoothAdapter bluetoothAdapter;
    public Listener listener;
    public final ArrayList devices = new ArrayList();

    public void disconnect() {
    }

    public interface Listener {
        void onBluetoothTurningOff();
    }
}
