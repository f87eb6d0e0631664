/*
 * One GATT link to a Bluetooth LE MIDI device. It connects when it is made, finds the BLE-MIDI
 * service and its data characteristic, turns notifications on, and then tells its driver that the
 * device is ready. Its two endpoints are the device's source (variant 0) and destination (variant
 * 1). Packets from BleMidiEndpoint.send are written one at a time, each through a
 * GattCharacteristicCopy, the next one when the previous write is done. Incoming notifications lose
 * their header and timestamp bytes and each whole message goes out alone as MIDIServer.INPUT for
 * the source's uid. Connection changes are handled on the main thread, where the driver's device
 * map is kept. Closing a ready device sends MIDIServer.REMOVE_IN, REMOVE_OOT and REMOVE.
 */
package midi.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import quattro.BLE.CoreMIDIBLEDriver;

public final class BleMidiDevice extends BluetoothGattCallback {
    /** The BLE-MIDI service and its data characteristic, and the notification switch on it. */
    public static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    public static final UUID MIDI_CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final CoreMIDIBLEDriver driver;
    public final BluetoothDevice bluetoothDevice;
    public final BleMidiEndpoint source = new BleMidiEndpoint(this, 0);
    public final BleMidiEndpoint destination = new BleMidiEndpoint(this, 1);
    /** The outgoing stream's running status, kept by BleMidiEndpoint.send; 1 inside system exclusive. */
    public byte runningStatus;
    /** True once notifications are on and the driver has announced the device. */
    public boolean connected;
    public BluetoothGattCharacteristic characteristic;
    public final BluetoothGatt gatt;
    /** Packets waiting for the write in progress, if writing. */
    public final LinkedList<byte[]> packets = new LinkedList<>();
    public boolean writing;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BleMidiDevice(CoreMIDIBLEDriver driver, BluetoothDevice device) {
        this.driver = driver;
        this.bluetoothDevice = device;
        this.gatt = device.connectGatt(driver, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    /** Queues the first len bytes of packet, which the caller reuses, and writes them when it is their turn. */
    public void sendPacket(int len, byte[] packet) {
        synchronized (packets) {
            packets.add(Arrays.copyOf(packet, len));
            if (writing) return;
            writing = true;
        }
        writeNext();
    }

    /** Writes the next queued packet; one that the stack refuses is dropped. */
    public void writeNext() {
        while (true) {
            byte[] packet;
            synchronized (packets) {
                packet = packets.poll();
                writing = packet != null;
            }
            if (packet == null) return;
            GattCharacteristicCopy copy = new GattCharacteristicCopy(characteristic, 0);
            copy.setValue(packet);
            if (gatt.writeCharacteristic(copy)) return;
        }
    }

    public void disconnect() {
        gatt.disconnect();
    }

    /** Closes the link; a ready device announces that its endpoints are gone, as a dropped link does. */
    public void close() {
        gatt.close();
        if (!connected) return;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(driver);
        manager.sendBroadcast(new Intent("MIDIServer.REMOVE_IN").putExtra("uids", new String[] {CoreMIDIBLEDriver.uid(source)}));
        manager.sendBroadcast(new Intent("MIDIServer.REMOVE_OOT").putExtra("uids", new String[] {CoreMIDIBLEDriver.uid(destination)}));
        manager.sendBroadcast(new Intent("MIDIServer.REMOVE"));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        mainHandler.post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                    && g.discoverServices()) return;
            driver.removeDevice(this);
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(MIDI_SERVICE);
        characteristic = service == null ? null : service.getCharacteristic(MIDI_CHARACTERISTIC);
        if (characteristic == null) {
            mainHandler.post(() -> driver.removeDevice(this));
            return;
        }
        g.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config == null || !config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || !g.writeDescriptor(config)) {
            onDescriptorWrite(g, config, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        mainHandler.post(() -> driver.onConnected(this));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        writeNext();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        receive(value);
    }

    @Override
    @Deprecated
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        receive(c.getValue());
    }

    /**
     * Unpacks one BLE-MIDI packet: after the header byte, a byte with bit 7 set is a timestamp
     * unless it follows one, in which case it is the status byte that the timestamp stamps. Data
     * bytes, system exclusive continuations included, go on into the message being gathered.
     */
    public void receive(byte[] packet) {
        boolean stamped = false;
        for (int i = 1; i < packet.length; i++) {
            if (packet[i] < 0 && !stamped) {
                stamped = true;
                continue;
            }
            stamped = false;
            take(packet[i] & 0xff);
        }
    }

    /** The incoming stream's status (0xF0 inside system exclusive, 0 for none) and its message so far. */
    public int inStatus;
    public final ByteArrayOutputStream message = new ByteArrayOutputStream();

    /**
     * Gathers one byte of the incoming stream and sends each whole message alone, with its status
     * byte: data under running status get the last channel status, a system exclusive message goes
     * out at its 0xF7, and a real-time byte goes out at once, even inside system exclusive.
     */
    void take(int b) {
        if (b >= 0xF8) {
            deliver(new byte[] {(byte) b});
            return;
        }
        if (b == 0xF7) {
            if (inStatus == 0xF0) {
                message.write(b);
                deliver(message.toByteArray());
            }
            inStatus = 0;
            message.reset();
            return;
        }
        if (b >= 0x80) {
            inStatus = b;
            message.reset();
        } else if (inStatus == 0) {
            return;
        } else if (message.size() == 0) {
            message.write(inStatus);
        }
        message.write(b);
        // Notes, controllers, pitch bend and song position take 3 bytes; program, channel pressure,
        // time code and song select 2; tune request 1; system exclusive waits for its 0xF7.
        int size = inStatus == 0xF0 ? 0
                : inStatus < 0xC0 || inStatus >= 0xE0 && inStatus < 0xF0 || inStatus == 0xF2 ? 3
                : inStatus < 0xE0 || inStatus == 0xF1 || inStatus == 0xF3 ? 2 : 1;
        if (message.size() == size) {
            deliver(message.toByteArray());
            message.reset();
            // System common messages end running status.
            if (inStatus >= 0xF0) inStatus = 0;
        }
    }

    void deliver(byte[] data) {
        Intent intent = new Intent("MIDIServer.INPUT");
        intent.putExtra("uid", source.getEndpointUid());
        intent.putExtra("data", data);
        intent.putExtra("msec", System.nanoTime() / 1000000L);
        LocalBroadcastManager.getInstance(driver).sendBroadcast(intent);
    }
}
