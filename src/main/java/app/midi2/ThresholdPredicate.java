/*
 * Accepts a marker at or below a fixed threshold. Mode 0 compares its tick and any other mode its
 * eventCount. For example, threshold 100 accepts tick 100 but rejects tick 101.
 */
package app.midi2;

import java.util.function.Predicate;

public final class ThresholdPredicate implements Predicate {
    public final int mode;
    public final int threshold;

    public ThresholdPredicate(int threshold, int mode) {
        this.mode = mode;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object marker) {
        switch (this.mode) {
            case 0:
                return this.threshold >= ((Marker) marker).tick;
            default:
                return this.threshold >= ((Marker) marker).eventCount;
        }
    }
}
