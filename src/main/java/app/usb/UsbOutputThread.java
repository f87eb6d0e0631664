/*
 * Takes byte arrays off the port's output queue one at a time and writes each to the output
 * endpoint in chunks of at most packetSize bytes. All chunks go through one reused UsbRequest, and
 * the thread waits for that request to complete before sending the next chunk. With an empty queue
 * and no pending interrupt it sleeps 100 ms, and clearing running ends the loop and closes the
 * request.
 */
package app.usb;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import midiout.MidiPort;

/**
 * Writes MIDI output data from the Linked List to the USB device
 */
public final class UsbOutputThread extends Thread
{

	public final MidiPort port;
	/**
	 * Output buffer
	 */
	public final byte[] buffer;
	public int chunkLength;
	public byte[] pendingData;
	public int pendingLength;
	public UsbRequest request;
	/**
	 * Max packet size
	 */
	public final int packetSize;

	public volatile boolean running;
	
	public UsbOutputThread(final MidiPort port) {
		
		this.port = port;

		// Initialize the fields
		this.packetSize = port.outputEndpoint.getMaxPacketSize();
		this.buffer = new byte[packetSize];
		chunkLength = 0;
		pendingData = null;
		pendingLength = 0;
		request = null;
		
		running = true;
	}
	
	@Override
	public void run() {
		while (running)
		{
			pendingData = null;
			synchronized (port.outputQueue) {
				// queueSize is sampled before poll, so any iteration that sent data skips the
				// sleep and rechecks the queue at once.
				port.queueSize = port.outputQueue.size();
				if (port.queueSize > 0) pendingData = (byte[]) port.outputQueue.poll();
			}

			if (pendingData != null)
			{
				pendingLength = pendingData.length;

				if (request == null)
				{
					// First time the request has been used. Initialize it
					request = new UsbRequest();
					request.initialize(port.connection, port.outputEndpoint);
				}

				// Send the array in fragments of at most packetSize bytes
				for (int i = 0; i < pendingLength; i += packetSize)
				{
					// For example, 10 bytes with packetSize 4 go out as 4, 4 and 2; an exact
					// multiple of packetSize never takes this branch.
					if (i + packetSize > pendingLength)
					{
						// last frame, so smaller buffer needed
						chunkLength = pendingLength % packetSize;
					}
					else
					{
						// We can write a whole frame
						chunkLength = packetSize;
					}
					// Push what's left to the buffer, up to packetSize
					System.arraycopy(pendingData, i, buffer, 0, chunkLength);

					while (running && !request.queue(ByteBuffer.wrap(buffer, 0, chunkLength))) ;

					// Sending data to the device can take some time, so wait before sending again
					while (running && !request.equals(port.connection.requestWait()))
						;
				}
			}

			// If the list was empty, sleep in order to avoid wasting CPU
			if (port.queueSize == 0 && !Thread.interrupted()) {
				// Thread.interrupted clears the flag, so an interrupt from MidiMessageHandler
				// skips one sleep, and one that arrives during the sleep ends it early.
				try { sleep(100L); }
				catch (InterruptedException e) {  } // NOOP
			}
		}

		if (request != null) request.close();
	}

}
