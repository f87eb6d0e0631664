/*
 * Minimal for compiling AudioDecoder's other roles: the audio area writes the WAV reader.
 */
package app.audio;

import java.io.RandomAccessFile;

public final class ConverterSession {
    public RandomAccessFile file;
    public Header header;
    public byte[] readBuffer;

    public ConverterSession(int kind) {
    }

    public boolean open(String path) {
        return false;
    }

    public static final class Header {
        public int sampleRate, channelCount, audioFormat, bitsPerSample, byteRate, dataSize, blockAlign;
        public long dataOffset;
    }
}
