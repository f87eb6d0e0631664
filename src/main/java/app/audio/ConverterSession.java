/*
 * Minimal placeholder so that app.ir.IrConvertThread compiles (it is reached through
 * app.midi2.DelayedTask): only the members of its role 1. The audio and IR issues write this class.
 */
package app.audio;

import android.media.MediaFormat;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class ConverterSession {
    public final int kind;
    public Object listener;
    public Object tracker;
    public Object decoder;
    // WAV reader role (minimal so far, so that AudioDecoder compiles).
    public RandomAccessFile file;
    public Header header;
    public byte[] readBuffer;

    public static final class Header {
        public int sampleRate, channelCount, audioFormat, bitsPerSample, byteRate, dataSize, blockAlign;
        public long dataOffset;
    }

    public ConverterSession(int kind) {
        this.kind = kind;
    }

    public boolean open(String path) throws FileNotFoundException {
        throw new UnsupportedOperationException();
    }

    public MediaFormat getFormat() {
        throw new UnsupportedOperationException();
    }

    public double[] getWaveData() {
        throw new UnsupportedOperationException();
    }
}
