/*
 * Base class for bridges that each serve one scheme; subclasses supply the scheme name and their
 * cleanup. The host must be a BridgeHostActivity, because both getActivity and enqueue cast it.
 * enqueue queues script messages for the host, and the static helpers convert between bytes and
 * hex text and read device info from JSON.
 */
package app.bridge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.BridgeHostActivity;
import web.HostTask;

public abstract class TransportBridge {

	public abstract String getScheme();
	
	public abstract void release();
	
	public final BridgeHost host;
	/**
	 * Throws ClassCastException if the host is not a BridgeHostActivity.
	 */
	public final BridgeHostActivity getActivity() {
		return (BridgeHostActivity)host;
	}
	
	public void onReset() { } // to override
	
	public TransportBridge(BridgeHost host) {
		this.host = host;
	}
	
	/**
	 * The flushPosted flag keeps at most one flush task pending. If the host is not ready yet,
	 * messages wait in the queue.
	 */
	public final void enqueue(String message) {
		BridgeHostActivity activity = (BridgeHostActivity) host;
		synchronized (activity.scriptQueue) {
			activity.scriptQueue.offer(message);
			// schedule a single flush once the host is ready
			if (activity.ready && !activity.flushPosted) {
				activity.flushPosted = true;
				BridgeHostActivity.mainHandler.post(new HostTask(activity, 3));
			}
		}
	}
	
	public final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Each pair of characters gives one byte, so "1A2B" becomes {0x1A, 0x2B}. For an odd length,
	 * the last character is ignored.
	 */
	public static byte[] hexToBytes(String hex) {
		final int byteCount = hex.length() / 2;
		byte[] buffer = new byte[byteCount];
		for (int i = 0, k = 0, len = byteCount; len > 0; len--) {
			buffer[i] = (byte) ((Character.digit(hex.charAt(k++), 16) << 4) + 
				Character.digit(hex.charAt(k++), 16));
			i++;
		}
		
		return buffer;
	}

	public static String bytesToHex(int length, byte[] buffer) {
		final char[] hexChars = new char[length * 2];
		byte value;
		for (int j = 0, k = 0; j < length; j++) {
			value = buffer[j];
			// 4 higher bits + 4 lower bits
			hexChars[k++] = hexDigits[(value & 0xFF) >>> 4];
			hexChars[k++] = hexDigits[value & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Each of the four keys must be present; getString throws JSONException if one is missing.
	 * Values are stored as strings.
	 */
	public static HashMap parseDeviceInfo(String serialized) throws JSONException {
		HashMap map = new HashMap();
		JSONObject data = new JSONObject(serialized);
		map.put("MIDIDeviceNameKey", data.getString("MIDIDeviceNameKey"));
		map.put("MIDIEntityNameKey", data.getString("MIDIEntityNameKey"));
		map.put("MIDIEndpointUIDKey", data.getString("MIDIEndpointUIDKey"));
		map.put("MIDIEndpointIndexKey", data.getString("MIDIEndpointIndexKey"));
		return map;
	}

}
