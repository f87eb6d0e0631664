/*
 * Queues the byte[] carried in a Message's obj onto the port's shared output queue, locking the
 * queue as UsbOutputThread does. It then interrupts that thread while it runs, so the thread skips
 * its idle sleep. A Message that carries no byte[] is refused by returning false.
 */
package app.usb;

import android.os.Handler;
import android.os.Message;

import midiout.MidiPort;

/**
 * Handles the USB MIDI output
 */
public final class MidiMessageHandler implements Handler.Callback
{

	public final MidiPort port;

	public MidiMessageHandler(final MidiPort port)
	{
		this.port = port;
	}

	@Override
	public synchronized boolean handleMessage(final Message message) {
		// Get the byte array from the message object
		final byte[] packet;
		if (message.obj instanceof byte[]) packet = (byte[]) message.obj;
		else return false;

		// Add the array to the Linked List
		synchronized (port.outputQueue)
		{
			port.outputQueue.add(packet);
		}

		// Wake the output thread if it is running
		if (port.outputThread != null && port.outputThread.running) port.outputThread.interrupt();

		return true;
	}

}
