/*
 * Makes a BluetoothGattCharacteristic that copies the UUID, properties, permissions and write type
 * of an existing one. It stores that characteristic's service and instance id in its own fields,
 * so the overridden getters return the source's values. Every mode value takes the same steps and
 * only selects a switch branch.
 */
package midi.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class GattCharacteristicCopy extends BluetoothGattCharacteristic {

	public final int mode;

	@Override
	public final int getInstanceId() {
		switch (this.mode) {
			case 0:
			default:
				return this.instanceId;
			case 1:
				return this.instanceId;
		}
	}

	@Override
	public final BluetoothGattService getService() {
		switch (this.mode) {
			case 0:
			default:
				return this.service;
			case 1:
				return this.service;
		}
	}

	public final int instanceId;
	public final BluetoothGattService service;

	public GattCharacteristicCopy(BluetoothGattCharacteristic original, int mode) {
		// The super constructor takes only the UUID, properties and permissions, so the write
		// type, service and instance id are copied afterwards.
		super(original.getUuid(), original.getProperties(), original.getPermissions());
		this.mode = mode;
		switch (mode) {
			case 0:
			default:
				this.setWriteType(original.getWriteType());
				this.service = original.getService();
				this.instanceId = original.getInstanceId();
				break;
			case 1:
				this.setWriteType(original.getWriteType());
				this.instanceId = original.getInstanceId();
				this.service = original.getService();
		}
	}
}
