/*
 * Follows the MIDI manager's device list for a MIDIDriver: an added device is opened like the ones
 * present at start; a removed one leaves the driver's collections, its endpoints and the device
 * are closed, and MIDIServer.REMOVE_IN (source uids), MIDIServer.REMOVE_OOT (destination uids) and
 * MIDIServer.REMOVE are broadcast locally.
 */
package midi;

import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;

import app.midi.MidiConnection;
import app.midi.MidiDeviceWrapper;
import quattro.MIDIClient.MIDIDriver;

public final class DeviceCallback extends MidiManager.DeviceCallback {
    public final MIDIDriver driver;

    public DeviceCallback(MIDIDriver driver) {
        this.driver = driver;
    }

    @Override
    public final void onDeviceAdded(MidiDeviceInfo info) {
        driver.openDevice(info);
    }

    @Override
    public final void onDeviceRemoved(MidiDeviceInfo info) {
        MidiDeviceWrapper removed = null;
        for (Object item : driver.openDevices) {
            if (((MidiDeviceWrapper) item).device.getInfo().equals(info)) {
                removed = (MidiDeviceWrapper) item;
                break;
            }
        }
        if (removed == null) {
            return;
        }
        driver.openDevices.remove(removed);
        Set sources = (Set) driver.outputPorts.remove(removed);
        Set destinations = (Set) driver.inputPorts.remove(removed);
        broadcastRemoval("MIDIServer.REMOVE_IN", sources);
        broadcastRemoval("MIDIServer.REMOVE_OOT", destinations);
        try {
            removed.device.close();
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(driver).sendBroadcast(new Intent("MIDIServer.REMOVE"));
    }

    // Closes the endpoints and sends their uids under the action.
    private void broadcastRemoval(String action, Set ports) {
        if (ports == null) {
            return;
        }
        String[] uids = new String[ports.size()];
        int i = 0;
        for (Object item : ports) {
            MidiConnection port = (MidiConnection) item;
            uids[i++] = port.getProperties().get("MIDIEndpointUIDKey").toString();
            port.close();
        }
        Intent intent = new Intent(action);
        intent.putExtra("uids", uids);
        LocalBroadcastManager.getInstance(driver).sendBroadcast(intent);
    }
}
