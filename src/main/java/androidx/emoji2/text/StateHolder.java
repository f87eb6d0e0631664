/*
 * One class with several uses, chosen by the constructor its callers use: a transport handle, the
 * upload scheduler, a MIDI player's controller state and a WAV file writer.
 */
package androidx.emoji2.text;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.audio.WavHeader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import app.store.SqlEventStore;
import app.transport.TransportContext;
import app.transport.TransportFactory;
import scheduling.Scheduler;
import scheduling.SchedulerConfig;

public final class StateHolder implements Scheduler {

    // As a transport handle (from prepareEvent) and as the upload scheduler (schedule).
    /** The handle's supported encodings, its transport context and the factory that made it. */
    public Set transportEncodings;
    public TransportContext transportContext;
    public TransportFactory transportFactory;
    /** The scheduler's store and timing, and its booked upload per context: {attempt, due time}. */
    public SqlEventStore schedulerStore;
    public SchedulerConfig schedulerConfig;
    public HashMap<TransportContext, long[]> bookings;

    public StateHolder(Set encodings, TransportContext context, TransportFactory factory, int kind) {
        transportEncodings = encodings;
        transportContext = context;
        transportFactory = factory;
    }

    public StateHolder(SqlEventStore store, SchedulerConfig config) {
        schedulerStore = store;
        schedulerConfig = config;
        bookings = new HashMap<>();
    }

    /**
     * Books an upload of the context's events as the given attempt, due after the config's delay
     * for its priority and not before its recorded next request time. Unless forced, a booking of
     * the same or a later attempt stays as it is.
     */
    public synchronized void schedule(TransportContext context, int attempt, boolean force) {
        long[] booked = bookings.get(context);
        if (!force && booked != null && booked[0] >= attempt) {
            return;
        }
        long due = schedulerConfig.dueTime(context.priority, schedulerStore.getNextCallTime(context), attempt);
        bookings.put(context, new long[]{attempt, due});
    }

    // As a MidiPlayer's controller state: controllers controllersOrStream[channel][cc], poly pressure
    // pressureOrFile[channel][key] and pitch bend pitchBendOrHeader[channel][lsb, msb], stored while
    // the player seeks; -1 marks a value not set.
    // The fields are Object because the WAV writer keeps other things in them.
    public Object controllersOrStream;
    public Object pressureOrFile;
    public Object pitchBendOrHeader;

    public StateHolder() {
        this.controllersOrStream = unset(128);
        this.pressureOrFile = unset(128);
        this.pitchBendOrHeader = unset(2);
    }

    private static byte[][] unset(int size) {
        byte[][] table = new byte[16][size];
        for (byte[] row : table) {
            Arrays.fill(row, (byte) -1);
        }
        return table;
    }

    /** Reset All Controllers (CC 121): every stored value becomes unset again. */
    public void resetControllers() {
        for (Object table : new Object[]{this.controllersOrStream, this.pressureOrFile, this.pitchBendOrHeader}) {
            for (byte[] row : (byte[][]) table) {
                Arrays.fill(row, (byte) -1);
            }
        }
    }

    // As AudioWriter's WAV writer: pressureOrFile is the RandomAccessFile, controllersOrStream the
    // DataOutputStream that write appends samples to, pitchBendOrHeader the WavHeader.
    // (They are declared with the controller state above.)

    public StateHolder(int kind, boolean unused) {
    }

    /**
     * Creates the file and writes a 44-byte header with zero sizes for the format's rate, channel
     * count and PCM encoding (16-bit when absent). False for an unknown encoding or an I/O error.
     */
    public boolean openWav(String path, MediaFormat format) {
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
            pressureOrFile = file;
            controllersOrStream = out;
            pitchBendOrHeader = header;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the final RIFF and data sizes into the header and closes the file. */
    public void closeWav() {
        if (pressureOrFile == null)
            return;
        WavHeader header = (WavHeader) pitchBendOrHeader;
        RandomAccessFile file = (RandomAccessFile) pressureOrFile;
        try {
            ((DataOutputStream) controllersOrStream).flush();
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
        pressureOrFile = null;
        controllersOrStream = null;
    }
}
