/*
 * Takes the driver out of a bound service's binder and adds it to the drivers set of the
 * MidiSessionState given at construction, where MidiClientHandle later iterates it. The USB case
 * also marks the driver started, registers its event receiver for device attach, device detach and
 * permission broadcasts, and then starts it; the Android MIDI and BLE cases only add the driver.
 * Disconnect handling does nothing, so drivers stay in the set after their service goes away.
 */
package app.midi;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import java.util.HashSet;

import app.events.MultiReceiver;
import app.usb.MidiServiceBinder;
import midi.ble.BleDriverBinder;
import quattro.BLE.CoreMIDIBLEDriver;
import quattro.MIDIClient.MIDIDriver;
import quattro.USB.UsbHostMidiDriver;

/**
 * Adds the driver of a bound service to the shared driver set; the driver type
 * selects the Android MIDI (0), USB (1) or BLE (any other value) service.
 */
public final class DriverServiceConnection implements ServiceConnection {

    /**
     * Picks the binder type that onServiceConnected casts to, so a binder of any other type fails
     * with ClassCastException.
     */
    public final int driverType;
    public final MidiSessionState session;

    public DriverServiceConnection(MidiSessionState session, int driverType) {
        this.driverType = driverType;
        this.session = session;
    }

    private void onMidiDriverDisconnected(ComponentName name) {}

    private void onUsbDriverDisconnected(ComponentName name) {}

    private void onBleDriverDisconnected(ComponentName name) {}

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (driverType) {
            case 0x1:
                UsbHostMidiDriver usbDriver = ((MidiServiceBinder) service).driver;

                /* Register the driver service and start it */
                ((HashSet) session.drivers).add(usbDriver);

                usbDriver.started = true;

                final MultiReceiver eventReceiver = usbDriver.eventReceiver;

                /* Register the service for device plug, unplug, and permission events */
                IntentFilter newDeviceFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                // All three filters deliver to the same receiver, so that receiver sees attach,
                // detach and permission actions alike.
                usbDriver.registerReceiver(eventReceiver, newDeviceFilter);

                IntentFilter removeDeviceFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                usbDriver.registerReceiver(eventReceiver, removeDeviceFilter);

                IntentFilter permissionFilter = new IntentFilter("quattro.USB.USB_PERMISSION");
                // From TIRAMISU on, registerReceiver takes an export flag, and
                // RECEIVER_NOT_EXPORTED limits this non-system permission broadcast to senders
                // inside the app.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    usbDriver.registerReceiver(eventReceiver, permissionFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
                else
                    usbDriver.registerReceiver(eventReceiver, permissionFilter);

                usbDriver.start();
                break;

            case 0:
                MIDIDriver midiDriver = ((DriverBinder) service).driver;
                ((HashSet) session.drivers).add(midiDriver);
                break;

            default:
                CoreMIDIBLEDriver bleDriver = ((BleDriverBinder) service).driver;
                ((HashSet) session.drivers).add(bleDriver);
                break;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // No driver type needs any handling on disconnect.
    }
}
