/*
 * Level state for two channels, with slotCount 5 slots per channel in frameCounts and values, which
 * makes 10 entries each. reset zeroes the slot arrays, the slot index and each channel's frame
 * total, peak and square sum. It leaves consumed and the 44100 sample rate as they were.
 */
package app.audio;

import java.util.Arrays;

public final class AudioLevelBuffer {
    public final int slotCount;

    public float sampleRate;

    public int slotIndex;

    public boolean consumed;

    public final int[] frameTotals;

    public final int[] frameCounts;

    public final float[] peaks;

    public final float[] squareSums;

    public final float[] values;

    public AudioLevelBuffer() {
        slotIndex = 0;
        consumed = false;
        sampleRate = 44100;
        frameTotals = new int[2];
        peaks = new float[2];
        squareSums = new float[2];
        slotCount = 5;
        frameCounts = new int[slotCount * 2];
        values = new float[2 * slotCount];
        reset();
    }

    public final void reset() {
        slotIndex = 0;
        Arrays.fill(frameCounts, 0);
        Arrays.fill(values, 0);
        for (int channel = 0; channel < 2; channel++) {
            frameTotals[channel] = 0;
            peaks[channel] = 0;
            squareSums[channel] = 0;
        }
    }
}
