/*
 * Responds to broadcasts on behalf of a MIDI Bluetooth controller. With mode 0 it only asks the
 * controller to refresh. With any other mode it watches adapter state changes, and when the
 * adapter is turning off it stops scanning, disconnects known devices, clears the entries and
 * refreshes.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import midi.ble.BleMidiDevice;
import quattro.BLE.CoreMIDIBLEDriver;

public final class BluetoothStateReceiver extends BroadcastReceiver
{
    public final MidiBluetoothController controller;
    public final int mode;

    public BluetoothStateReceiver(MidiBluetoothController controller, int mode)
    {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The mode is fixed at construction, so each registered receiver instance has a single
        // role.
        switch (mode) {
        case 0:
            controller.refresh();
            break;

        default:
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // Only STATE_TURNING_OFF is handled; the other states of ACTION_STATE_CHANGED fall
                // through with no effect.
                if (controller.adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
                {
                    controller.screen.stopScan();
                    
                    CoreMIDIBLEDriver driver = controller.driver;
                    if (driver != null)
                    {
                        for (BleMidiDevice device : driver.devices.values())
                            device.disconnect();
                    }

                    // Entries are cleared before refresh so the refreshed view no longer shows
                    // devices that were just disconnected.
                    controller.entries.clear();
                    controller.refresh();
                }
            }
            break;
        }
    }
}
