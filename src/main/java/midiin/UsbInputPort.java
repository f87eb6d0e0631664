/*
 * One bulk IN endpoint of an attached USB-MIDI device: its connection, the MidiEndpoint of each
 * cable (the list index is the cable number) and the UsbBulkInputThread that reads it, which the
 * constructor starts. The driver stops the thread and clears it in releaseDevice.
 */
package midiin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;

import app.usb.UsbBulkInputThread;
import quattro.USB.UsbHostMidiDriver;

public final class UsbInputPort {
    public final ArrayList inputs = new ArrayList();
    public final UsbEndpoint inputEndpoint;
    public final UsbDeviceConnection deviceConnection;
    public final UsbHostMidiDriver driver;
    public UsbBulkInputThread inputThread;

    public UsbInputPort(UsbDeviceConnection deviceConnection, UsbEndpoint inputEndpoint, UsbHostMidiDriver driver) {
        this.deviceConnection = deviceConnection;
        this.inputEndpoint = inputEndpoint;
        this.driver = driver;
        this.inputThread = new UsbBulkInputThread(this);
        this.inputThread.start();
    }
}
