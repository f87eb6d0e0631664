/*
 * Stand-in, not a real USB stack: plays USB-MIDI devices under Robolectric, whose own connection
 * and request shadows move bulk data the other way round. A Device has one Audio-class interface
 * (subclass 3 is MIDI streaming) with a bulk OUT endpoint 0x01 and a bulk IN endpoint 0x81, each
 * with the given number of cables in its class-specific endpoint descriptor, and answers
 * GET_DESCRIPTOR for its product string. send() queues one bulk IN transfer for the app to read;
 * written() is what the app has written out. attach() and detach() change the system's device
 * list and broadcast it; a permission request waits until answer() plays the user's choice. The
 * shadows below are listed in src/test/resources/robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class StandInUsb {

    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, PendingIntent> permissionRequests = new HashMap<>();

    /** Makes the USB host feature present, with no devices; call before the app starts. */
    public static void install(Context context) {
        devices.clear();
        permissionRequests.clear();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    public static void attach(Context context, Device device, boolean permitted) {
        devices.put(device.usbDevice.getDeviceName(), device);
        device.attached = true;
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device.usbDevice, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
    }

    public static void detach(Context context, Device device) {
        device.attached = false;
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device.usbDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
    }

    /** Answers the app's permission request for device as the user would; false when none waits. */
    public static boolean answer(Context context, Device device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent request = permissionRequests.remove(device.usbDevice.getDeviceName());
        if (request == null) {
            return false;
        }
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device.usbDevice, granted);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }

    public static final class Device {
        public final UsbDevice usbDevice;
        final String product;
        final byte[] descriptors;
        final LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        volatile boolean attached = true;
        public volatile boolean closed;

        public Device(String path, int vendorId, int productId, String product, int subclass, int cables) {
            this.product = product;
            UsbInterface midi = new UsbInterface(0, 0, null, 1, subclass, 0);
            midi.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
            UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
            configuration.setInterfaces(new UsbInterface[] {midi});
            usbDevice = new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, null, product, "1.0",
                    new UsbConfiguration[] {configuration}, null, false, false, true, false, false).build(new IUsbSerialReader.Default());
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            d.writeBytes(new byte[] {18, 1, 0, 2, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                    (byte) productId, (byte) (productId >> 8), 0, 1, 0, 2, 0, 1});
            int total = 9 + 9 + 7 + 2 * (9 + 4 + cables);
            d.writeBytes(new byte[] {9, 2, (byte) total, 0, 1, 1, 0, (byte) 0x80, 50});
            d.writeBytes(new byte[] {9, 4, 0, 0, 2, 1, (byte) subclass, 0, 0});
            d.writeBytes(new byte[] {7, 0x24, 1, 0, 1, (byte) (total - 18), 0});
            for (int address : new int[] {0x01, 0x81}) {
                d.writeBytes(new byte[] {9, 5, (byte) address, 2, 64, 0, 0, 0, 0});
                d.writeBytes(new byte[] {(byte) (4 + cables), 0x25, 1, (byte) cables});
                for (int jack = 1; jack <= cables; jack++) {
                    d.write(jack);
                }
            }
            descriptors = d.toByteArray();
        }

        /** Queues one bulk IN transfer from the device. */
        public void send(byte[] transfer) {
            reads.add(transfer);
        }

        /** The bytes the app has written to the bulk OUT endpoint. */
        public byte[] written() {
            synchronized (written) {
                return written.toByteArray();
            }
        }
    }

    @Implements(UsbManager.class)
    public static class ShadowUsbManager extends org.robolectric.shadows.ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            permissionRequests.put(device.getDeviceName(), intent);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowUsbDeviceConnection {
        @RealObject UsbDeviceConnection real;

        Device device() {
            return devices.get(((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            return device().descriptors.clone();
        }

        /** GET_DESCRIPTOR of the product string (index 2); other requests stall. */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType != 0x80 || request != 6 || value != 0x0302) {
                return -1;
            }
            byte[] text = device().product.getBytes(StandardCharsets.UTF_16LE);
            int n = Math.min(length, 2 + text.length);
            buffer[0] = (byte) (2 + text.length);
            buffer[1] = 3;
            System.arraycopy(text, 0, buffer, 2, n - 2);
            return n;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            Device device = device();
            byte[] transfer = null;
            try {
                transfer = device.attached ? device.reads.poll(timeout, TimeUnit.MILLISECONDS) : null;
            } catch (InterruptedException e) {
            }
            if (transfer == null) {
                return -1;
            }
            System.arraycopy(transfer, 0, buffer, 0, Math.min(length, transfer.length));
            return Math.min(length, transfer.length);
        }

        @Implementation
        protected UsbRequest requestWait() {
            try {
                return device().completed.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Implementation
        protected void close() {
            device().closed = true;
        }
    }

    @Implements(UsbRequest.class)
    public static class ShadowUsbRequest {
        @RealObject UsbRequest real;
        Device device;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            device = ((ShadowUsbDeviceConnection) Shadow.extract(connection)).device();
            return true;
        }

        /** Writes the buffer's remaining bytes out at once; the request completes at the same time. */
        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            synchronized (device.written) {
                while (buffer.hasRemaining()) {
                    device.written.write(buffer.get());
                }
            }
            device.completed.add(real);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
