/*
 * Runs a receive loop that reads bulk transfers from the device's input endpoint and regroups them
 * into 4-byte USB-MIDI packets. Each decoded message goes to the driver's broadcastInput together
 * with the inputs-list entry whose index equals the packet's cable. Channel and system messages go
 * out one per packet, while SysEx bytes gather in a per-cable buffer until an end CIN arrives.
 * Bytes of an incomplete packet carry over to the next read.
 */
package app.usb;

import app.midi.MidiConnection;

import midiin.UsbInputPort;

import quattro.USB.UsbHostMidiDriver;

/**
 * Receives and processes USB MIDI input data
 */
public final class UsbBulkInputThread extends Thread
{

	public final UsbInputPort port;
	/**
	 * Input buffer
	 */
	public final byte[] buffer;
	public final int packetSize;
	/**
	 * Used to reassemble USB-MIDI packets across reads
	 */
	public final byte[] accumulator;
	/**
	 * Holds the whole packets copied out of accumulator for parsing, so accumulator itself can
	 * keep the leftover bytes.
	 */
	public final byte[] parsedBuffer;
	/**
	 * Bytes waiting in accumulator; between reads it is always 0 to 3, the remainder of an
	 * incomplete packet.
	 */
	public int accumulatedCount;
	
	/**
	 * Pre-allocated SysEx buffers, one per MIDI cable
	 */
	public final byte[][] sysexBuffers;
	/**
	 * Current length of data in each sysex buffer
	 */
	public final int[] sysexLengths;

	/**
	 * Volatile so that a false written by another thread ends the loop after the current transfer,
	 * which returns within its 100 ms timeout.
	 */
	public volatile boolean running;

	public UsbBulkInputThread(final UsbInputPort port) {
		this.port = port;
		this.packetSize = port.inputEndpoint.getMaxPacketSize();
		this.buffer = new byte[packetSize];
		// Sized at twice packetSize, so at most 3 leftover bytes plus one full read of packetSize
		// bytes fit whenever packetSize is at least 3.
		this.accumulator = new byte[packetSize * 2];
		this.parsedBuffer = new byte[packetSize * 2];
		this.accumulatedCount = 0;
		this.sysexBuffers = new byte[16][512];
		this.sysexLengths = new int[16];
		this.running = true;
	}

	@Override
	public void run() {
		while (running) {
			final int bytes = port.deviceConnection.bulkTransfer(port.inputEndpoint, buffer, packetSize, 100);
			// A timeout or failure returns 0 or a negative count; the loop simply retries and
			// rechecks running.
			if (bytes <= 0) continue;

			// Accumulate incoming USB-MIDI data
			System.arraycopy(buffer, 0, accumulator, accumulatedCount, bytes);
			accumulatedCount += bytes;

			// Not enough data yet for a complete 4-byte USB-MIDI packet
			if (accumulatedCount < 4) continue;

			// Only parse complete 4-byte packets; hold back any leftover bytes
			final int usableBytes = (accumulatedCount / 4) * 4;
			// With 10 bytes accumulated, 8 are parsed as two packets and the last 2 move to the
			// front of accumulator, leaving accumulatedCount at 2.
			System.arraycopy(accumulator, 0, parsedBuffer, 0, usableBytes);
			final int leftover = accumulatedCount - usableBytes;
			if (leftover > 0)
				System.arraycopy(accumulator, usableBytes, accumulator, 0, leftover);
			accumulatedCount = leftover;

			// Parse USB-MIDI packets into MIDI messages
			// USB-MIDI packet: 4 bytes [CIN/Cable, MIDI Byte0, MIDI Byte1, MIDI Byte2]
			// Cable number: upper 4 bits of first byte (0-15)
			// One millisecond timestamp per read, shared by every message decoded from it.
			final long timestamp = System.nanoTime() / 1000000L;
			final UsbHostMidiDriver driver = port.driver;

			int offset = 0;
			int remaining = usableBytes / 4; // number of 4-byte packets

			while (remaining > 0)
			{
				// byte0 = parsedBuffer[offset]     : CIN / Cable
				// byte1 = parsedBuffer[offset + 1] : MIDI status byte
				// byte2 = parsedBuffer[offset + 2] : MIDI data byte 1
				// byte3 = parsedBuffer[offset + 3] : MIDI data byte 2

				final byte status = parsedBuffer[offset + 1];
				// Length comes from byte 1, not from the CIN: status 0x93 gives 3, which copies
				// status, note and velocity. Data bytes below 0x80, 0xF0, 0xF7 and unlisted system
				// bytes give 0 and fall through to the SysEx path.
				final int messageLength = switch (status & 0xf0)
				{
					case 0x80, // Note Off
						 0x90, // Note On
						 0xa0, // Poly Aftertouch
						 0xb0  // Control Change
					-> 3;

					case 0xc0, // Program Change
						 0xd0  // Channel Aftertouch
					-> 2;

					case 0xe0  // Pitch Bend
					-> 3;

					case 0xf0 // System messages
					-> switch (status & 0xff)
					{
						case 0xf1,
							 0xf3 ->// MIDI Time Code, Song Select
									2;
						case 0xf2 ->  // Song Position Pointer
								3;
						case 0xf6,
							 0xf8,
							 0xfa,
							 0xfb,
							 0xfc,
							 0xfe,
							 0xff -> // Tune Request, Timing Clock, Start, Continue, Stop, Active Sensing, Reset
									1;
						default -> 0; // SysEx messages handled by CIN below
					};
					default -> 0;
				};

				// Cable is the high nibble of byte 0, e.g. 0x29 gives cable 2; the low nibble is
				// the CIN.
				final int cable = (parsedBuffer[offset] & 0xf0) >> 4;

				if (messageLength > 0)
				{
					// Complete short message, length taken from the status byte
					final byte[] message = new byte[messageLength];
					System.arraycopy(parsedBuffer, offset + 1, message, 0, messageLength);
					if (cable < port.inputs.size())
						driver.broadcastInput((MidiConnection) port.inputs.get(cable), message, timestamp);
				}
				else
				{
					// SysEx CIN values (lower 4 bits of first byte)
					// CIN 0x04: SysEx starts/continues, 3 bytes follow
					// CIN 0x05: SysEx ends with 1 byte, or single-byte SysEx
					// CIN 0x06: SysEx ends with 2 bytes
					// CIN 0x07: SysEx ends with 3 bytes
					switch (parsedBuffer[offset] & 0x0f)
					{
						case 0x04 ->  // SysEx starts/continues, 3 bytes
							{
								final byte[] sysexBuffer = sysexBuffers[cable];
								// Start or middle of a SysEx: three bytes are added and nothing is
								// sent until an end CIN arrives.
								sysexLengths[cable] = appendSysex(sysexBuffer, sysexLengths[cable], parsedBuffer, offset + 1, 3);
							}
						case 0x07 ->  // SysEx ends with 3 bytes
							{
								final byte[] sysexBuffer = sysexBuffers[cable];
								sysexLengths[cable] = appendSysex(sysexBuffer, sysexLengths[cable], parsedBuffer, offset + 1, 3);
								final byte[] sysex = new byte[sysexLengths[cable]];
								System.arraycopy(sysexBuffer, 0, sysex, 0, sysexLengths[cable]);
								if (cable < port.inputs.size())
									driver.broadcastInput((MidiConnection) port.inputs.get(cable), sysex, timestamp);
								// Resetting after delivery, even when the cable had no input,
								// starts the next SysEx at index 0. For example, CIN 4 [F0 41 10]
								// followed by CIN 6 [00 F7] delivers F0 41 10 00 F7.
								sysexLengths[cable] = 0;
							}
						case 0x06 ->  // SysEx ends with 2 bytes
							{
								final byte[] sysexBuffer = sysexBuffers[cable];
								sysexLengths[cable] = appendSysex(sysexBuffer, sysexLengths[cable], parsedBuffer, offset + 1, 2);
								final byte[] sysex = new byte[sysexLengths[cable]];
								System.arraycopy(sysexBuffer, 0, sysex, 0, sysexLengths[cable]);
								if (cable < port.inputs.size())
									driver.broadcastInput((MidiConnection) port.inputs.get(cable), sysex, timestamp);
								sysexLengths[cable] = 0;
							}
						case 0x05 ->  // SysEx ends with 1 byte, or single-byte SysEx
							{
								final byte[] sysexBuffer = sysexBuffers[cable];
								sysexLengths[cable] = appendSysex(sysexBuffer, sysexLengths[cable], parsedBuffer, offset + 1, 1);
								final byte[] sysex = new byte[sysexLengths[cable]];
								System.arraycopy(sysexBuffer, 0, sysex, 0, sysexLengths[cable]);
								if (cable < port.inputs.size())
									driver.broadcastInput((MidiConnection) port.inputs.get(cable), sysex, timestamp);
								sysexLengths[cable] = 0;
							}
					}
				}

				offset += 4;
				remaining--;
			}
		}
	}

	/**
	 * Appends SysEx bytes to a cable buffer, dropping bytes that do not fit
	 */
	private static int appendSysex(final byte[] sysexBuffer, int current, final byte[] src, final int from, final int count) {
		// Bytes beyond the buffer's length are skipped, not wrapped: with current at 511 and count
		// 3, only one byte is stored and 512 is returned.
		for (int i = 0; i < count; i++) {
			if (current < sysexBuffer.length) sysexBuffer[current++] = src[from + i];
		}
		return current;
	}

}
