/*
 * One class with several roles, each chosen by the constructor its callers use.
 */
package androidx.emoji2.text;

import java.util.Arrays;

public final class v_2 {
    // MIDI controller-state role: controllers h[channel][cc], poly pressure g_2[channel][key] and
    // pitch bend i[channel][lsb, msb], stored while a MidiPlayer seeks; -1 marks a value not set.
    // The fields are Object because other roles keep other things in them.
    public Object h;
    public Object g_2;
    public Object i;

    public v_2() {
        this.h = unset(128);
        this.g_2 = unset(128);
        this.i = unset(2);
    }

    private static byte[][] unset(int size) {
        byte[][] table = new byte[16][size];
        for (byte[] row : table) {
            Arrays.fill(row, (byte) -1);
        }
        return table;
    }

    /** Reset All Controllers (CC 121): every stored value becomes unset again. */
    public void e() {
        for (Object table : new Object[]{this.h, this.g_2, this.i}) {
            for (byte[] row : (byte[][]) table) {
                Arrays.fill(row, (byte) -1);
            }
        }
    }
}
