/*
 * One class serving several roles, chosen by the constructor its callers use (GAPS.md decision 3).
 */
package androidx.emoji2.text;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.audio.WavHeader;
import app.transport.TransportContext;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class v_2 {

    // Role kind 4: WAV writer for AudioWriter. g_2 is the RandomAccessFile, h the
    // DataOutputStream that write2 appends samples to, i the WavHeader.
    public Object g_2;
    public Object h;
    public Object i;

    public v_2(int kind, boolean unused) {
    }

    /**
     * Creates the file and writes a 44-byte header with zero sizes for the format's rate, channel
     * count and PCM encoding (16-bit when absent). False for an unknown encoding or an I/O error.
     */
    public boolean y(String path, MediaFormat format) {
        WavHeader header = new WavHeader();
        header.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        header.channels = (short) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        header.encoding = 1;
        int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT -> header.bitsPerSample = 8;
            case AudioFormat.ENCODING_PCM_16BIT -> header.bitsPerSample = 16;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> header.bitsPerSample = 24;
            case AudioFormat.ENCODING_PCM_32BIT -> header.bitsPerSample = 32;
            case AudioFormat.ENCODING_PCM_FLOAT -> {
                header.bitsPerSample = 32;
                header.encoding = 3;
            }
            default -> {
                return false;
            }
        }
        header.blockAlign = (short) (header.channels * header.bitsPerSample / 8);
        header.byteRate = header.sampleRate * header.blockAlign;
        ByteBuffer bytes = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putInt(0x46464952).putInt(36).putInt(0x45564157) // "RIFF", size, "WAVE"
                .putInt(0x20746d66).putInt(header.chunkSize).putShort(header.encoding) // "fmt "
                .putShort(header.channels).putInt(header.sampleRate).putInt(header.byteRate)
                .putShort(header.blockAlign).putShort(header.bitsPerSample)
                .putInt(0x61746164).putInt(0); // "data", size
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file.getFD())));
            out.write(bytes.array());
            g_2 = file;
            h = out;
            i = header;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the final RIFF and data sizes into the header and closes the file. */
    public void f() {
        if (g_2 == null)
            return;
        WavHeader header = (WavHeader) i;
        RandomAccessFile file = (RandomAccessFile) g_2;
        try {
            ((DataOutputStream) h).flush();
            header.dataSize = header.bytesWritten;
            file.seek(4);
            file.writeInt(Integer.reverseBytes(36 + header.bytesWritten));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(header.bytesWritten));
        } catch (IOException ignore) {
        }
        try {
            file.close();
        } catch (IOException ignore) {
        }
        g_2 = null;
        h = null;
    }

    // Scheduler role (event-transport area), minimal here so that AudioDecoder compiles.
    public void B(TransportContext context, int attempt, boolean force) {
    }
}
