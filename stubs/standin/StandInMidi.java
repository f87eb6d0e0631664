/*
 * Stand-in, not a real MIDI stack: plays the Android MIDI service and its devices under
 * Robolectric, which has none. install() gives the app a "midi" system service and the
 * android.software.midi feature; plug() attaches a device that MidiManager reports to its device
 * callbacks and opens, unplug() detaches it. What the app writes to a device's input port is kept
 * in received[port]; send() plays bytes from a device's output port into the receiver that the
 * app connected. The shadows below are listed in src/test/resources/robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class StandInMidi {

    static final List<Device> devices = new ArrayList<>();
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    static int nextId = 1;

    /**
     * Makes getSystemService("midi") answer and the MIDI feature present, with no devices; call
     * before the app starts.
     */
    public static void install(Context context) {
        devices.clear();
        callbacks.clear();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new IMidiManager.Default());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    }

    /** Attaches a USB-type device named product with the given port counts. */
    public static Device plug(String product, int inputPorts, int outputPorts) {
        Device device = new Device(product, inputPorts, outputPorts);
        devices.add(device);
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks.entrySet()) {
            e.getValue().post(() -> e.getKey().onDeviceAdded(device.info));
        }
        return device;
    }

    public static void unplug(Device device) {
        devices.remove(device);
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks.entrySet()) {
            e.getValue().post(() -> e.getKey().onDeviceRemoved(device.info));
        }
    }

    public static final class Device {
        public final MidiDeviceInfo info;
        /** Bytes the app wrote to each input port. */
        public final ByteArrayOutputStream[] received;
        /** The receiver the app connected to each output port, or null. */
        public final MidiReceiver[] connected;

        Device(String product, int inputPorts, int outputPorts) {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
            info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, inputPorts, outputPorts,
                    new String[inputPorts], new String[outputPorts], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            received = new ByteArrayOutputStream[inputPorts];
            for (int i = 0; i < inputPorts; i++) {
                received[i] = new ByteArrayOutputStream();
            }
            connected = new MidiReceiver[outputPorts];
        }

        /** Sends data from output port port, stamped timestamp (ns); dropped while nothing is connected. */
        public void send(int port, byte[] data, long timestamp) throws IOException {
            MidiReceiver receiver = connected[port];
            if (receiver != null) {
                receiver.send(data, 0, data.length, timestamp);
            }
        }

        MidiDevice open() throws ReflectiveOperationException {
            Constructor<MidiDevice> c = MidiDevice.class.getDeclaredConstructor(MidiDeviceInfo.class,
                    IMidiDeviceServer.class, IMidiManager.class, IBinder.class, IBinder.class);
            c.setAccessible(true);
            MidiDevice device = c.newInstance(info, new IMidiDeviceServer.Default(), new IMidiManager.Default(), null, null);
            ((ShadowMidiDevice) Shadow.extract(device)).device = this;
            return device;
        }
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = devices.get(i).info;
            }
            return infos;
        }

        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler)
                throws ReflectiveOperationException {
            MidiDevice opened = null;
            for (Device device : devices) {
                if (device.info.equals(info)) {
                    opened = device.open();
                }
            }
            final MidiDevice result = opened;
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> listener.onDeviceOpened(result));
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        Device device;

        @Implementation
        protected MidiInputPort openInputPort(int port) throws ReflectiveOperationException {
            Constructor<MidiInputPort> c = MidiInputPort.class.getDeclaredConstructor(FileDescriptor.class, int.class);
            c.setAccessible(true);
            MidiInputPort input = c.newInstance(new FileDescriptor(), port);
            ((ShadowMidiInputPort) Shadow.extract(input)).received = device.received[port];
            return input;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int port) {
            MidiOutputPort output = Shadow.newInstanceOf(MidiOutputPort.class);
            ShadowMidiOutputPort shadow = Shadow.extract(output);
            shadow.device = device;
            shadow.port = port;
            return output;
        }
    }

    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        @RealObject MidiInputPort real;
        ByteArrayOutputStream received;

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            received.write(msg, offset, count);
        }

        /** Closes only the port's guard: its descriptor is no real file. */
        @Implementation
        protected void close() {
            ((CloseGuard) ReflectionHelpers.getField(real, "mGuard")).close();
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        Device device;
        int port;

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            device.connected[port] = receiver;
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            if (device.connected[port] == receiver) {
                device.connected[port] = null;
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
