/*
 * Holds the RIFF/WAVE format fields plus running counters that AudioWriter.write reads when
 * converting float input and updates as bytes are written.
 */
package app.audio;

/**
 * RIFF/WAVE 標頭欄位。
 */
public final class WavHeader {
    public int frames;
    public int chunkSize;
    /**
     * Value 3 makes write keep samples as floats; any other value converts to integers of
     * bitsPerSample bits.
     */
    public short encoding;
    public short channels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    /**
     * write adds each block's converted byte count here after a successful write.
     */
    public int bytesWritten;
    public int dataSize;
    /** Byte position of the first sample in the file being read. */
    public int dataOffset;

    public WavHeader() {
        frames = 0;
        chunkSize = 16;
        encoding = 0;
        channels = 0;
        sampleRate = 0;
        byteRate = 0;
        blockAlign = 0;
        bitsPerSample = 0;
        bytesWritten = 0;
        dataSize = 0;
    }

    // 所有欄位保持預設零值
    public WavHeader(int unused) {}
}
