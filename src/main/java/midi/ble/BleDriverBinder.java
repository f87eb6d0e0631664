/*
 * Holds a CoreMIDIBLEDriver in a Binder, so code that receives this binder can reach the driver
 * through its field.
 */
package midi.ble;

import android.os.Binder;

import quattro.BLE.CoreMIDIBLEDriver;

public final class BleDriverBinder extends Binder {
    public final CoreMIDIBLEDriver driver;

    public BleDriverBinder(CoreMIDIBLEDriver driver) {
        super();
        this.driver = driver;
    }
}
