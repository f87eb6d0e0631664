/*
 * Turns a raw MIDI byte stream into BLE MIDI packets of at most 20 bytes and passes each one to
 * BleMidiDevice.sendPacket. The device's runningStatus field is read and written on every call, so
 * running status and system exclusive state carry from one send to the next. getProperties builds
 * a map of name and UID strings from the device name and Bluetooth address.
 */
package midi.ble;

import app.midi.MidiConnection;

import java.util.HashMap;

public final class BleMidiEndpoint implements MidiConnection {

	public final int variant;
	public final BleMidiDevice device;

	private final void reset() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	private final void disconnect() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	private final void startKeepAlive() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	private final void stopKeepAlive() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	private final void handleData(byte[] data) {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	@Override
	public final void send(byte[] data) {
		// Only variant 0 skips sending; any other value, including 1, takes the default path.
		switch (this.variant) {
			case 0:
				break;
			default:
				final BleMidiDevice dev = this.device;
				// BLE MIDI packet header and timestamp bytes from the current milliseconds
				final long ts = System.nanoTime() / 1000000L;
				// The header holds bits 7 to 12 of the millisecond count with the top bit set, and
				// the timestamp byte holds the low 7 bits. For example, ts 1000 gives 0x87 and
				// 0xE8.
				byte header = (byte) (ts >>> 7 & 0x3F | 0x80);
				byte timestamp = (byte) (ts & 0x7F | 0x80);

				int count = 1;
				int pos = 0;
				int remaining = data.length;
				int offset = 0;
				// Each packet starts with the header byte, so pos is never below 1 after this.
				byte[] packet = new byte[20];
				packet[pos++] = header;
				while (remaining > 0) {
					byte b = data[offset];
					if ((b & 0x80) != 0) {
						offset++;
						remaining--;
					} else {
						// data byte: continue with the running status
						b = dev.runningStatus;
					}

					// count is the message length including the status byte
					switch (b & 0xF0) {

						// Example: {0x90,0x3C,0x64,0x3E,0x64} yields header, ts, 90 3C 64, ts, 90
						// 3E 64, because the running-status message gets its status byte written
						// out again.
						case 0x80:
							dev.runningStatus = b;
							count = 3;
							break;

						case 0x90:
							dev.runningStatus = b;
							count = 3;
							break;

						case 0xA0:
							dev.runningStatus = b;
							count = 3;
							break;

						case 0xB0:
							dev.runningStatus = b;
							count = 3;
							break;

						case 0xC0:
							dev.runningStatus = b;
							count = 2;
							break;

						case 0xD0:
							dev.runningStatus = b;
							count = 2;
							break;

						case 0xE0:
							dev.runningStatus = b;
							count = 3;
							break;

						case 0xF0: {
							switch (b & 0xFF) {
								// The value 1 marks that system exclusive is open, so later data
								// bytes reach the raw copy branch. EOX sets it back to 0.
								case 0xF0: // SOX
									count = 0;
									dev.runningStatus = 0x01;
									break;

								case 0xF1: // 1 data byte
									count = 2;
									break;

								case 0xF2: // 2 data bytes
									count = 3;
									break;

								case 0xF3: // 1 data byte
									count = 2;
									break;

								case 0xF6: // no data
									count = 1;
									break;

								case 0xF7: // EOX
									count = 0;
									dev.runningStatus = 0x00;
									break;

								// These leave runningStatus alone, so a real-time byte inside
								// system exclusive does not end the raw copying.
								case 0xF8: // no data
								case 0xFE:
								case 0xFA:
								case 0xFB:
								case 0xFC:
								case 0xFF:
									count = 1;
									break;

								default:
									continue;
							}
							break;
						}
						default:
							count = 0;
							break;
					}
					if (count > 0) {
						// A message needs a timestamp byte plus count bytes. For example, at pos
						// 18 with count 3, 22 > 20, so the 18 bytes are sent first and a new
						// packet begins.
						if (pos + count + 1 > 20) {
							dev.sendPacket(pos, packet);
							packet[0] = header;
							pos = 1;
						}
						packet[pos++] = timestamp;
						packet[pos++] = b;
						if (count > 1) {
							packet[pos++] = data[offset];
							remaining--;
							offset++;
						}
						if (count > 2) {
							packet[pos++] = data[offset];
							remaining--;
							offset++;
						}
					} else {
						switch (b & 0xFF) {
							case 0xF0:
							case 0xF7:
								if (pos + 2 > 20) {
									dev.sendPacket(pos, packet);
									packet[0] = header;
									pos = 1;
								}
								packet[pos++] = timestamp;
								packet[pos++] = b;
								break;
							default:
								// inside a system exclusive message the data bytes are copied as they are
								if (dev.runningStatus > 0) {
									if (pos + 1 > 20) {
										dev.sendPacket(pos, packet);
										packet[0] = header;
										pos = 1;
									}
									packet[pos++] = data[offset++];
									remaining--;
								} else {
									// A data byte that arrives with no running status in effect is
									// dropped.
									offset++;
									remaining--;
								}
								break;
						}
					}
				}
				// pos is at least 1 here, so the last packet is always sent, even for empty data,
				// which sends only the header.
				if (pos > 0) {
					dev.sendPacket(pos, packet);
				}
				break;
		}
	}

	@Override
	public final HashMap getProperties() {
		switch (this.variant) {
			case 0: {
				final HashMap properties = new HashMap();
				properties.put("MIDIDeviceNameKey", device.getName());
				properties.put("MIDIEntityNameKey", device.getName());
				// Variant 0 takes its UID from getEndpointUid, ending in ":BLE:1". The default
				// branch builds one ending in ":BLE:0".
				properties.put("MIDIEndpointUIDKey", getEndpointUid());
				properties.put("MIDIEndpointIndexKey", device.bluetoothDevice.getAddress());
				return properties;
			}
			default: {
				HashMap properties = new HashMap();
				properties.put("MIDIDeviceNameKey", device.getName());
				properties.put("MIDIEntityNameKey", device.getName());
				String uid = device.bluetoothDevice.getAddress() + ":BLE:" + 0;
				properties.put("MIDIEndpointUIDKey", uid);
				properties.put("MIDIEndpointIndexKey", device.bluetoothDevice.getAddress());
				return properties;
			}
		}
	}

	@Override
	public final void open() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	@Override
	public final void close() {
		switch (this.variant) {
			case 0:
			default:
			case 1:
		}
	}

	public String getEndpointUid() {
		return device.bluetoothDevice.getAddress() + ":BLE:" + 1;
	}

	public BleMidiEndpoint(BleMidiDevice device, int variant) {
		this.variant = variant;
		switch (variant) {
			case 0:
			default:
				this.device = device;
				break;
			case 1:
				this.device = device;
		}
	}
}
