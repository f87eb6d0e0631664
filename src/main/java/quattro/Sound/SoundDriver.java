/*
 * Abstract base joining an Android Service with the MidiTransport interface, adding no members.
 */
package quattro.Sound;

import android.app.Service;

import app.midi.MidiTransport;

public abstract class SoundDriver
    extends Service
    implements MidiTransport
{
}
