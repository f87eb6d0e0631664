/*
 * Level state for two channels, with size 5 slots per channel in counts and levels, which makes 10
 * entries each. reset zeroes the slot arrays, the write index and each channel's peak index, value
 * and sum. It leaves filled and the 44100 sample rate as they were.
 */
package app.audio;

import java.util.Arrays;

public final class AudioLevelBuffer {
    public final int size;

    public float sampleRate;

    public int index;

    public boolean filled;

    public final int[] peakIndices;

    public final int[] counts;

    public final float[] peakValues;

    public final float[] peakSums;

    public final float[] levels;

    public AudioLevelBuffer() {
        index = 0;
        filled = false;
        sampleRate = 44100;
        peakIndices = new int[2];
        peakValues = new float[2];
        peakSums = new float[2];
        size = 5;
        counts = new int[size * 2];
        levels = new float[2 * size];
        reset();
    }

    public final void reset() {
        index = 0;
        Arrays.fill(counts, 0);
        Arrays.fill(levels, 0);
        for (int channel = 0; channel < 2; channel++) {
            peakIndices[channel] = 0;
            peakValues[channel] = 0;
            peakSums[channel] = 0;
        }
    }
}
