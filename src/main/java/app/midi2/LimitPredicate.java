/*
 * Tests whether the owner player has reached a marker's tick. Mode 0 compares tickPosition and any
 * other mode compares eventPosition. The test is true when the position is at or past the tick.
 */
package app.midi2;

import java.util.function.Predicate;

public final class LimitPredicate implements Predicate {
    public final int mode;
    public final MidiPlayer owner;

    public LimitPredicate(MidiPlayer midiPlayer, int mode) {
        this.mode = mode;
        this.owner = midiPlayer;
    }

    @Override
    public final boolean test(Object marker) {
        switch (this.mode) {
            case 0:
                return this.owner.tickPosition >= ((Marker) marker).tick;
            default:
                return this.owner.eventPosition >= ((Marker) marker).tick;
        }
    }
}
