/*
 * Turns the MIDI byte stream given to send into 4-byte USB-MIDI packets on one cable and posts
 * each as the obj of a what-0 Message to the port's Handler. Channel messages keep running status,
 * while SysEx bytes are buffered until 0xF7 and then split into CIN 4 to 7 packets. runningStatus,
 * sysexIndex and sysexArray persist between calls, so one message may span several sends.
 */
package app.usb;

import android.os.Handler;
import android.os.Message;

import app.midi.MidiConnection;

import midiout.MidiPort;

import java.util.HashMap;

/**
 * Converts a MIDI byte stream into 4-byte USB-MIDI packets
 */
public final class MidiStreamParser implements MidiConnection
{

	/**
	 * Last channel status, reused for data bytes that arrive without one. It is set to 1 inside a
	 * SysEx and to 0 after it, so stray data bytes are then dropped.
	 */
	public byte runningStatus = 0;
	/**
	 * Count of SysEx bytes buffered so far, including the leading 0xF0; 0 when no SysEx is open.
	 */
	public int sysexIndex = 0;
	public final byte[] sysexArray = new byte[512];
	public final MidiPort port;
	public final String deviceName, entityName, endpointUid;
	public final int cableNumber;

	public MidiStreamParser(final MidiPort port, final String deviceName, final String entityName, final String endpointUid, final int cableNumber) {
		this.port = port;
		this.deviceName = deviceName;
		this.entityName = entityName;
		this.endpointUid = endpointUid;
		this.cableNumber = cableNumber;
	}

	@Override
	public void send(final byte[] midiData) {
		int messageType, byteCount, offset = 0;
		int numBytesToProcess = midiData.length;
		final Handler handler = port.handler;

		while (numBytesToProcess > 0) {
			byte status = midiData[offset];
			// A status byte is consumed here, while a data byte stays in place and takes
			// runningStatus, so 0x90 0x3C 0x40 0x3C 0x00 gives two Note On packets.
			if ((status & 0x80) != 0) {
				offset++;
				numBytesToProcess--;
			} else {
				// Data byte: use the running status
				status = runningStatus;
			}
			switch (status & 0xf0) {
				case 0x80 -> {
					runningStatus = status;
					messageType = 8;
					byteCount = 3;
				}   // note off
				case 0x90 -> {
					runningStatus = status;
					messageType = 9;
					byteCount = 3;
				}   // note on
				case 0xa0 -> {
					runningStatus = status;
					messageType = 10;
					byteCount = 3;
				}   // poly KeyPress
				case 0xd0 -> {
					runningStatus = status;
					messageType = 13;
					byteCount = 2;
				}   // channel aftertouch
				case 0xc0 -> {
					runningStatus = status;
					messageType = 12;
					byteCount = 2;
				}   // program change
				case 0xe0 -> {
					runningStatus = status;
					messageType = 14;
					byteCount = 3;
				}   // pitchbend
				case 0xb0 -> {
					runningStatus = status;
					messageType = 11;
					byteCount = 3;
				}   // control change
				case 0xf0 -> {
					switch (status & 0xff) {
						case 0xf0 -> {
							runningStatus = 1;  // sysex start
							messageType = 0;
							byteCount = 0;
						}
						case 0xf7 -> {
							runningStatus = 0;  // sysex end
							messageType = 0;
							byteCount = 0;
						}
						case 0xf6 -> {
							messageType = 5;
							byteCount = 1;
						}   // Tune Request
						case 0xf1, 0xf3 -> {
							messageType = 2;
							byteCount = 2;
						}   // MIDI Time Code, Song Select
						case 0xf2 -> {
							messageType = 3;
							byteCount = 3;
						}   // Song Position Pointer
						case 0xf8, 0xfa, 0xfb, 0xfc, 0xfe, 0xff -> {
							messageType = 15;
							byteCount = 1;
						}   // timing clock, start, continue, Stop, Active Sensing, Reset
						// Other system bytes such as 0xF4 or 0xF9 are skipped, because offset has
						// already moved past them.
						default -> { continue; }
					}
				}
				// Statuses 0x00 to 0x7F, which means runningStatus 0 or 1, reach the SysEx branch
				// below.
				default -> { messageType = 0; byteCount = 0; }
			}
			// A message whose data bytes have not all come yet is not sent; the data bytes of the
			// next send complete a channel message under runningStatus.
			if (numBytesToProcess < byteCount - 1) return;
			if (byteCount > 0) {
				final byte[] rawBytes = new byte[4];
				// Byte 0 holds the cable in the high nibble and the CIN in the low one, e.g. a
				// Note On on cable 1 gives 0x19.
				rawBytes[0] = (byte) ((cableNumber << 4) | messageType);
				rawBytes[1] = status;
				// One-byte messages leave bytes 2 and 3 at 0.
				if (byteCount == 1) rawBytes[2] = 0;
				else if (byteCount == 2) {
					rawBytes[2] = midiData[offset];
					numBytesToProcess--;
					offset++;
				} else {
					rawBytes[2] = midiData[offset++];
					rawBytes[3] = midiData[offset++];
					numBytesToProcess -= 2;
				}
				handler.sendMessage(Message.obtain(handler, 0, rawBytes));
			} else {
				switch (status & 0xff) {
					// A new 0xF0 restarts the buffer, discarding any unfinished SysEx.
					case 0xF0 -> {
						sysexIndex = 1;
						sysexArray[0] = status;
					}
					case 0xF7 -> {
						// An 0xF7 with no preceding 0xF0 sends nothing.
						if (sysexIndex > 0) {
							sysexArray[sysexIndex++] = (byte) 0xF7;
							int srcOffset = 0;
							// Flushes in three-byte steps: F0 41 10 00 F7 (index 5) becomes CIN 4
							// [F0 41 10] and then CIN 6 [00 F7]. A remainder of 1, 2 or 3 bytes
							// ends with CIN 5, 6 or 7.
							while (sysexIndex > 0) {
								final byte[] rawBytes = new byte[4];
								if (sysexIndex > 3) {
									messageType = 4;
									rawBytes[0] = (byte) ((cableNumber << 4) | messageType);
									rawBytes[1] = sysexArray[srcOffset++];
									rawBytes[2] = sysexArray[srcOffset++];
									rawBytes[3] = sysexArray[srcOffset++];
									sysexIndex -= 3;
								} else if (sysexIndex == 1) {
									messageType = 5;
									rawBytes[0] = (byte) ((cableNumber << 4) | messageType);
									rawBytes[1] = sysexArray[srcOffset++];
									rawBytes[2] = 0;
									rawBytes[3] = 0;
									sysexIndex--;
								} else if (sysexIndex == 2) {
									messageType = 6;
									rawBytes[0] = (byte) ((cableNumber << 4) | messageType);
									rawBytes[1] = sysexArray[srcOffset++];
									rawBytes[2] = sysexArray[srcOffset++];
									rawBytes[3] = 0;
									sysexIndex -= 2;
								} else {
									messageType = 7;
									rawBytes[0] = (byte) ((cableNumber << 4) | messageType);
									rawBytes[1] = sysexArray[srcOffset++];
									rawBytes[2] = sysexArray[srcOffset++];
									rawBytes[3] = sysexArray[srcOffset++];
									sysexIndex -= 3;
								}
								handler.sendMessage(Message.obtain(handler, 0, rawBytes));
							}
							sysexIndex = 0;
						}
					}
					default -> {
						// Stores only up to index 510, so slot 511 stays free for the closing 0xF7
						// and the array never exceeds 512 bytes.
						if ((runningStatus > 0) && (sysexIndex < sysexArray.length - 1)) {
							sysexArray[sysexIndex++] = midiData[offset];
						}
						// The byte is consumed whether it was stored or dropped.
						offset++;
						numBytesToProcess--;
					}
				}
			}
		}
	}

	@Override
	public HashMap getProperties() {
		final HashMap<String, Object> result = new HashMap<>();
		result.put("MIDIDeviceNameKey", deviceName);
		result.put("MIDIEntityNameKey", entityName);
		result.put("MIDIEndpointUIDKey", endpointUid);
		result.put("MIDIEndpointIndexKey", entityName);
		return result;
	}

	@Override
	public void open() {}

	@Override
	public void close() {}

}
