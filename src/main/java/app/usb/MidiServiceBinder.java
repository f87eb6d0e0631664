/*
 * An Android Binder whose only content is a final UsbHostMidiDriver reference fixed at
 * construction.
 */
package app.usb;

import android.os.Binder;

import quattro.USB.UsbHostMidiDriver;

public final class MidiServiceBinder extends Binder {

	public final UsbHostMidiDriver driver;

	public MidiServiceBinder(final UsbHostMidiDriver driver) {
		this.driver = driver;
	}

}
