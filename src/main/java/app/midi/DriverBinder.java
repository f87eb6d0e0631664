/*
 * Binder that only carries the MIDIDriver, so a bound client can reach it.
 */
package app.midi;

import android.os.Binder;

import quattro.MIDIClient.MIDIDriver;

public final class DriverBinder extends Binder{
    public final MIDIDriver driver;

    public DriverBinder(MIDIDriver driver) {
        this.driver = driver;
    }
}
