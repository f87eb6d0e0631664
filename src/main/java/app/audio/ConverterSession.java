/*
 * A session over one audio file, whose role follows the kind given to the constructor. Kind 0 is
 * AudioDecoder's WAV reader: open parses the RIFF/WAVE header into a WavHeader, leaves the file at
 * the first sample and sizes readBuffer to whole frames, so that each read yields complete frames;
 * reads of the file end with the data chunk, before any chunk that follows it.
 */
package app.audio;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ConverterSession {
    public final int kind;

    public ConverterSession(int kind) {
        this.kind = kind;
    }

    // Role 0: WAV reader for AudioDecoder.
    public RandomAccessFile file;
    public WavHeader header;
    public byte[] readBuffer;

    /**
     * Returns false, with the file closed, for anything that is not a readable PCM or float WAV
     * file, so that the caller can try the platform extractor next.
     */
    public boolean open(String path) throws FileNotFoundException {
        if (kind == 1)
            return openWave(path);
        try {
            DataFile data = new DataFile(path);
            file = data;
            byte[] chunk = new byte[12];
            file.readFully(chunk);
            ByteBuffer bytes = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.getInt(0) != 0x46464952 || bytes.getInt(8) != 0x45564157) // "RIFF", "WAVE"
                throw new IOException();
            WavHeader wav = null;
            while (true) {
                file.readFully(chunk, 0, 8);
                int id = bytes.getInt(0);
                long size = bytes.getInt(4) & 0xffffffffL;
                if (id == 0x20746d66) { // "fmt "
                    byte[] fmt = new byte[(int) Math.min(size, 40)];
                    file.readFully(fmt);
                    file.seek(file.getFilePointer() - fmt.length);
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    wav = new WavHeader();
                    wav.chunkSize = (int) size;
                    wav.encoding = f.getShort(0);
                    wav.channels = f.getShort(2);
                    wav.sampleRate = f.getInt(4);
                    wav.byteRate = f.getInt(8);
                    wav.blockAlign = f.getShort(12);
                    wav.bitsPerSample = f.getShort(14);
                    // WAVE_FORMAT_EXTENSIBLE carries the real format tag at the start of its
                    // sub-format GUID.
                    if ((wav.encoding & 0xffff) == 0xfffe && fmt.length >= 26)
                        wav.encoding = f.getShort(24);
                } else if (id == 0x61746164) { // "data"
                    if (wav == null || (wav.encoding != 1 && wav.encoding != 3) || wav.channels <= 0
                            || wav.sampleRate <= 0 || wav.blockAlign <= 0
                            || wav.blockAlign % wav.channels != 0)
                        throw new IOException();
                    int width = wav.blockAlign / wav.channels;
                    if (wav.encoding == 3 ? width != 4 : width * 8 != wav.bitsPerSample || width > 4)
                        throw new IOException();
                    wav.dataOffset = (int) file.getFilePointer();
                    wav.dataSize = (int) Math.min(size, file.length() - wav.dataOffset);
                    data.end = wav.dataOffset + (long) wav.dataSize;
                    header = wav;
                    readBuffer = new byte[4096 * wav.blockAlign];
                    return true;
                }
                // Chunks are padded to an even length.
                file.seek(file.getFilePointer() + size + (size & 1));
            }
        } catch (IOException e) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
            }
            file = null;
            header = null;
            return false;
        }
    }

    /** The WAV file, whose read(byte[]) ends at the end of the data chunk once open has found it. */
    static final class DataFile extends RandomAccessFile {
        long end = Long.MAX_VALUE;

        DataFile(String path) throws FileNotFoundException {
            super(path, "r");
        }

        @Override
        public int read(byte[] b) throws IOException {
            long left = end - getFilePointer();
            return left <= 0 ? -1 : read(b, 0, (int) Math.min(b.length, left));
        }
    }

    // Role 1: IR wave source, read through an AudioDecoder in its decoder role.
    public Object listener;
    public Object tracker;
    public Object decoder;

    /**
     * A missing file throws FileNotFoundException; a file that no decoder takes returns false.
     */
    boolean openWave(String path) throws FileNotFoundException {
        if (!new File(path).isFile())
            throw new FileNotFoundException(path);
        decoder = new AudioDecoder();
        return ((AudioDecoder) decoder).open(path);
    }

    public MediaFormat getFormat() {
        return ((AudioDecoder) decoder).getFormat();
    }

    /**
     * Reads the rest of the file as interleaved samples near -1 to 1, then releases the decoder.
     */
    public double[] getWaveData() {
        AudioDecoder source = (AudioDecoder) decoder;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk; (chunk = source.readFloat()) != null; )
            all.write(chunk, 0, chunk.length);
        source.release();
        FloatBuffer floats = ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.nativeOrder()).asFloatBuffer();
        double[] wave = new double[floats.remaining()];
        for (int i = 0; i < wave.length; i++)
            wave[i] = floats.get(i);
        return wave;
    }
}
