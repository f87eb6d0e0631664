/*
 * One bulk OUT endpoint of an attached USB-MIDI device, shared by its cables' MidiStreamParsers:
 * they post 4-byte packets to handler, whose MidiMessageHandler (on the main looper) appends them
 * to outputQueue, and the UsbOutputThread that the constructor starts writes them to the endpoint.
 * The driver stops the thread and clears it in releaseDevice.
 */
package midiout;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

import app.usb.MidiMessageHandler;
import app.usb.UsbOutputThread;

public final class MidiPort {
    public final LinkedList outputQueue = new LinkedList();
    /** Queue length last seen by the output thread. */
    public int queueSize;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint outputEndpoint;
    public final Handler handler;
    public UsbOutputThread outputThread;

    public MidiPort(UsbDeviceConnection connection, UsbEndpoint outputEndpoint) {
        this.connection = connection;
        this.outputEndpoint = outputEndpoint;
        this.handler = new Handler(Looper.getMainLooper(), new MidiMessageHandler(this));
        this.outputThread = new UsbOutputThread(this);
        this.outputThread.start();
    }
}
