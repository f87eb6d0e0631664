/*
 * Stands for one USB MIDI input endpoint as a MidiConnection; open, send and close do nothing, and
 * getProperties returns its name and identifier strings. The constructor appends it to its
 * port's inputs list, and UsbBulkInputThread treats that list's index as the cable number.
 */
package app.usb;

import app.midi.MidiConnection;

import midiin.UsbInputPort;

import java.util.HashMap;

public final class MidiEndpoint implements MidiConnection
{

	public final UsbInputPort port;
	public final String deviceName, entityName, endpointUid;

	public MidiEndpoint(
			final UsbInputPort port,
			final String deviceName,
			final String entityName,
			final String endpointUid
	)
	{
		this.port = port;
		this.deviceName = deviceName;
		this.entityName = entityName;
		this.endpointUid = endpointUid;

		port.inputs.add(this);
	}

	@Override
	public void open() {}

	@Override
	public void send(final byte[] midiData) {}

	@Override
	public void close() {}

	@Override
	public HashMap getProperties() {
		final HashMap<String, Object> result = new HashMap<>();
		result.put("MIDIDeviceNameKey", deviceName);
		result.put("MIDIEntityNameKey", entityName);
		result.put("MIDIEndpointUIDKey", endpointUid);
		result.put("MIDIEndpointIndexKey", entityName);
		return result;
	}

}
