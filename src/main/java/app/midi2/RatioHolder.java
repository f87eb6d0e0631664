/*
 * Holds count as a fraction of a given total. A zero total resets count to 0 and ratio to 1.
 */
package app.midi2;

public final class RatioHolder {
    public double ratio;
    public int count = 0;

    public final void computeRatio(int total) {
        if (total == 0) {
            this.ratio = 1.0d;
            this.count = 0;
            return;
        }
        int current = this.count;
        // A zero count also gives 1. With count 3 and total 4, the ratio is 0.75.
        this.ratio = current == 0 ? 1.0d : (double) current / total;
    }
}
