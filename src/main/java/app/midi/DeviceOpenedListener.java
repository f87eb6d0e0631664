/*
 * Called when the MIDI manager finishes opening a device. It adds a wrapper to the driver's
 * openDevices unless a device with equal info is already tracked, in which case the device just
 * opened is closed. Only on a new addition does it broadcast "MIDIServer.ADD" locally.
 */
package app.midi;

import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;

import java.io.IOException;
import java.util.Iterator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import quattro.MIDIClient.MIDIDriver;

public final class DeviceOpenedListener implements MidiManager.OnDeviceOpenedListener {
    public final MIDIDriver driver;

    public DeviceOpenedListener(MIDIDriver driver) {
        this.driver = driver;
    }

    @Override
    public final void onDeviceOpened(MidiDevice midiDevice) {
        // A null device is ignored.
        if (midiDevice == null) {
            return;
        }
        // Compares device info rather than object identity, so reopening the same device does not
        // add a second wrapper.
        Iterator it = this.driver.openDevices.iterator();
        while (it.hasNext()) {
            if (((MidiDeviceWrapper) it.next()).device.getInfo().equals(midiDevice.getInfo())) {
                // The fresh copy of a tracked device is closed, so its ports don't stay open.
                try {
                    midiDevice.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }
        this.driver.openDevices.add(new MidiDeviceWrapper(this.driver, midiDevice));
        LocalBroadcastManager.getInstance(this.driver).sendBroadcast(new Intent("MIDIServer.ADD"));
    }
}
