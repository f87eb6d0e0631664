/*
 * Placeholder for the BLE area (its issue completes it): the members that MultiReceiver's default
 * branch uses.
 */
package midisession;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

import quattro.BLE.CoreMIDIBLEDriver;

public class BleMidiSession {
    public BluetoothAdapter bluetoothAdapter;
    public Listener listener;
    public CoreMIDIBLEDriver driver;
    public final ArrayList connectedDevices = new ArrayList();

    public void updateDevices() {
    }

    public interface Listener {
        void onAdapterTurningOff();
    }
}
