/*
 * Stand-in for the IR converter's native library (libIRDataConverter), which can't be had here:
 * plain Java with the members app.ir calls. Each converter id has its own state (wave, format,
 * progress 0 to 100, cancel flag, cab table). convert builds a cab table of 1024 entries per
 * channel from the wave it was given: channel 0 (L) and channel 1 (R) take the first 1024 frames
 * of the matching wave channel, zero-padded; a mono wave fills both, and a stereoProc other than 0
 * puts the mean of the two channels in both. It stops as soon as the cancel flag is 1. The IR type
 * given to createIrConverter is kept but not used.
 */
package quattro.app.IRConvert;

import java.util.concurrent.ConcurrentHashMap;

public class IrConverterJni {
    static final int CAB_TABLE_SIZE = 1024;

    static final class State {
        String type;
        int fs;
        int ch = 1;
        long samples;
        double[] wave = new double[0];
        volatile int progress;
        volatile int cancel;
        float[][] cab = new float[2][0];
    }

    final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /** The state of id, made on first use, so that no member throws for an unknown id. */
    State state(String id) {
        return states.computeIfAbsent(id, k -> new State());
    }

    public int createIrConverter(String id, String type) {
        state(id).type = type;
        return 0;
    }

    public void setWaveFs(String id, int rate) {
        state(id).fs = rate;
    }

    public void setWaveCh(String id, int channels) {
        state(id).ch = channels;
    }

    public void setSamples(String id, long samples) {
        state(id).samples = samples;
    }

    public void setWaveBuf(String id, double[] wave) {
        state(id).wave = wave;
    }

    public void convert(String id, int stereoProc) {
        State s = state(id);
        int ch = Math.max(1, s.ch);
        long frames = Math.min(s.samples, s.wave.length / ch);
        float[][] cab = new float[2][CAB_TABLE_SIZE];
        s.cab = cab;
        for (int i = 0; i < CAB_TABLE_SIZE && s.cancel != 1; i++) {
            if (i < frames) {
                double l = s.wave[i * ch];
                double r = ch > 1 ? s.wave[i * ch + 1] : l;
                if (stereoProc != 0)
                    l = r = (l + r) / 2;
                cab[0][i] = (float) l;
                cab[1][i] = (float) r;
            }
            s.progress = (i + 1) * 100 / CAB_TABLE_SIZE;
        }
    }

    public int getCancel(String id) {
        return state(id).cancel;
    }

    public void setCancel(String id, int cancel) {
        state(id).cancel = cancel;
    }

    public int getProgress(String id) {
        return state(id).progress;
    }

    public int getCabTableSize(String id) {
        return state(id).cab[0].length;
    }

    public float getObjCabData(String id, int index, int ch) {
        return state(id).cab[ch][index];
    }

    public void releaseIrConverter(String id) {
        states.remove(id);
    }
}
