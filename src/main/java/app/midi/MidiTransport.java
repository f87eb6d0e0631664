/*
 * Describes what each member of the session's drivers set must offer: MidiClientHandle reads
 * getConnections when opening and getInputs for endpoints, and it calls createConnection on each
 * driver in turn, treating null as a refusal and moving on to the next driver.
 */
package app.midi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A MIDI driver as used by {@link MidiClientHandle} and
 * {@link DriverServiceConnection}.
 */
public interface MidiTransport {

    HashSet getDevices();

    /** The connections this driver holds. */
    HashSet getConnections();

    /** The inputs this driver exposes. */
    ArrayList getInputs();

    /** The outputs this driver exposes. */
    ArrayList getOutputs();

    MidiConnection findConnection(HashMap endpoint);

    /** Create a connection to {@code endpoint}, or return null if this driver cannot. */
    MidiConnection createConnection(HashMap endpoint);

    void start();

    void stop();
}
