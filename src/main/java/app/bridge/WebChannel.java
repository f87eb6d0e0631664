/*
 * The "midix" bridge: the page's MIDI clients. Each client i is a MidiDeviceRegistration in the
 * shared MidiSessionState with a MidiListener as its callback and sink, so the page gets
 * "midix\fmessage\f<i>\f<HEX>\f<ms>" for the data of the sources it connected, "midix\fchanged"
 * when devices come or go, and "midix\fconnectfailed\f<i>\f<json>" when no driver has the endpoint.
 * openBluetoothDevices opens the screen where Bluetooth MIDI devices are connected.
 * Endpoints are JSON objects with the four MIDI*Key properties.
 */
package app.bridge;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

import app.midi.MidiDeviceRegistration;
import app.midi.MidiSessionState;
import quattro.Activity.BLEDeviceListActivity;

public final class WebChannel extends TransportBridge {

    /** How many MIDI clients the page has. */
    public static final int DEVICE_COUNT = 2;

    public final MidiDeviceRegistration[] devices = new MidiDeviceRegistration[DEVICE_COUNT];

    public WebChannel(BridgeHost host, MidiSessionState state) {
        super(host);
        for (int i = 0; i < devices.length; i++) {
            MidiDeviceRegistration registration = new MidiDeviceRegistration(state);
            MidiListener listener = new MidiListener(this, i);
            registration.callback = listener;
            registration.input.sink = listener;
            devices[i] = registration;
        }
    }

    @Override
    public final String getScheme() {
        return "midix";
    }

    /** The sources (endpoints that send to the app) as a JSON array. */
    @JavascriptInterface
    public String getInputs(int device) {
        return new JSONArray(devices[device].input.getEndpoints()).toString();
    }

    /** The destinations (endpoints the app writes to) as a JSON array. */
    @JavascriptInterface
    public String getOutputs(int device) {
        return new JSONArray(devices[device].output.getEndpoints()).toString();
    }

    /** Routes a source's data to client device. */
    @JavascriptInterface
    public void connectInput(int device, String endpoint) throws JSONException {
        devices[device].input.connectEndpoint(parseDeviceInfo(endpoint));
    }

    /** Adds a destination to what client device sends to. */
    @JavascriptInterface
    public void connectOutput(int device, String endpoint) throws JSONException {
        devices[device].output.connect(parseDeviceInfo(endpoint));
    }

    /** Sends MIDI bytes, given as hex, to client device's destinations. */
    @JavascriptInterface
    public void send(int device, String hex) {
        devices[device].output.send(hexToBytes(hex));
    }

    /** Opens the screen that lists Bluetooth MIDI devices and connects the one tapped. */
    @JavascriptInterface
    public void openBluetoothDevices() {
        getActivity().startActivity(new Intent(getActivity(), BLEDeviceListActivity.class));
    }

    @Override
    public final void release() {
        for (MidiDeviceRegistration registration : devices) {
            registration.release();
        }
    }
}
