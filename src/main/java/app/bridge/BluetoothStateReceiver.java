package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

import midi.ble.BleMidiDevice;
import quattro.BLE.CoreMIDIBLEDriver;

public final class BluetoothStateReceiver extends BroadcastReceiver
{
    public final MidiBluetoothController owner;
    public final int mode;

    public BluetoothStateReceiver(MidiBluetoothController owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        switch (mode) {
        case 0:
            owner.refresh();
            break;

        default:
            // ACTION_STATE_CHANGED:
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))
            {
                if (owner.adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
                {
                    owner.scanner.stopScan();
                    
                    CoreMIDIBLEDriver driver = owner.driver;
                    if (driver != null)
                    {
                        for (BleMidiDevice d : (Collection<BleMidiDevice>) driver.devices.values())
                            d.disconnect();
                    }

                    owner.pending.clear();
                    owner.refresh();
                }
            }
            break;
        }
    }
}
