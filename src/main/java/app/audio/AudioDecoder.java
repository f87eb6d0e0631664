/*
 * Which constructor is used decides which role an instance can serve, because each role reads the
 * untyped fields as its own types. The five-argument constructor feeds runTask, which settles an
 * upload batch in the SQLite event store. The class-array constructor feeds addDependency and
 * build for a Component. The no-argument constructor prepares a decoder that open fills with
 * either a WAV session or a MediaExtractor and MediaCodec pair. Calling methods of another role
 * casts the fields to the wrong types and throws, and in the decoder role open must succeed before
 * reading, seeking or getFormat.
 */
package app.audio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.emoji2.text.StateHolder;

import app.backend.BackendResponse;
import app.clock.Clock;
import app.components.Component;
import app.components.ComponentFactory;
import app.components.Dependency;
import app.store.EventStore;
import app.store.SqlEventStore;
import app.support.NextRequestTime;
import app.sync.GuardedTask;
import app.transport.TransportContext;
import app.upload.Uploader;
import app.validation.NullChecks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;

// The fields are shared by several roles: WAV/MediaCodec decoding, component building
// and handling of an upload result.
public final class AudioDecoder implements GuardedTask {
    /**
     * Status 2 adds an attempt to every event in the batch and then calls schedule with attempt + 1
     * and false. Any other status deletes the batch and calls schedule with 1 and true only when
     * events remain for the same transport context.
     */
    @Override
    public Object runTask() {
        Uploader uploader = ((Uploader) source);
        StateHolder scheduler = ((StateHolder) uploader.scheduler);
        EventStore eventStore = ((EventStore) uploader.eventStore);
        BackendResponse response = ((BackendResponse) extractor);
        Iterable events = (Iterable) codec;
        TransportContext transportContext = ((TransportContext) bufferInfo);
        int attempt = trackIndex;
        int status = response.status;
        if (status == 2) {
            SqlEventStore store = (SqlEventStore) eventStore;
            // Skipped for an empty batch, so no statement with an empty id list is built.
            if (events.iterator().hasNext()) {
                String query = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in "
                        + SqlEventStore.joinIds(events);
                SQLiteDatabase database = store.getDatabase();
                // Both statements share one transaction, so an event already at 15 attempts
                // reaches 16 and is deleted in the same step.
                database.beginTransaction();
                try {
                    database.compileStatement(query).execute();
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            scheduler.schedule(transportContext, attempt + 1, false);
        } else {
            SqlEventStore store = (SqlEventStore) eventStore;
            if (events.iterator().hasNext()) {
                String query = "DELETE FROM events WHERE _id in " + SqlEventStore.joinIds(events);
                store.getDatabase().compileStatement(query).execute();
            }
            // Status 1 also stores the next allowed request time: a clock reading of 1000 plus a
            // wait of 500 stores 1500.
            if (status == 1)
                store.recordNextCallTime(new NextRequestTime(((Clock)
                        uploader.clock).getTime() + response.nextRequestWaitMillis, transportContext));
            SQLiteDatabase database = store.getDatabase();
            database.beginTransaction();
            Boolean hasPending;
            try {
                // With no stored id for the context, no event can belong to it, so hasPending is
                // false without a query.
                Long contextId = SqlEventStore.getContextId(database, transportContext);
                if (contextId == null) {
                    hasPending = Boolean.FALSE;
                } else {
                    Cursor cursor = store.getDatabase()
                            .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                    new String[]{contextId.toString()});
                    try {
                        // LIMIT 1 makes this an existence test, so moveToNext is true only when at
                        // least one row exists.
                        hasPending = cursor.moveToNext();
                    } finally {
                        cursor.close();
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            if (hasPending)
                scheduler.schedule(transportContext, 1, true);
        }
        return null;
    }

    /**
     * Holds the Uploader, the set of provided interfaces or the WAV session. In the decoder role,
     * a non-null value selects the WAV path in every read method.
     */
    public Object source;

    /**
     * Holds the BackendResponse, the dependency set or the MediaExtractor.
     */
    public Object extractor;

    /**
     * Holds the event batch, the factory checked by build, or the MediaCodec.
     */
    public Object codec;

    /**
     * This field is final, so the decoder allocates one BufferInfo up front and reuses it for
     * every output buffer.
     */
    public final Object bufferInfo;

    /**
     * Holds the attempt number, the int passed to Component, or the audio track chosen by open.
     */
    public int trackIndex;

    public AudioDecoder(Uploader uploader, BackendResponse response, Iterable events,
                        TransportContext transportContext, int attempt) {
        source = uploader;
        extractor = response;
        codec = events;
        bufferInfo = transportContext;
        trackIndex = attempt;
    }

    /**
     * The session, extractor and codec stay null until open succeeds.
     */
    public AudioDecoder() {
        source = null;
        extractor = null;
        codec = null;
        trackIndex = 0;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * A dependency on an interface this builder itself provides is rejected; a repeated dependency
     * collapses in the HashSet.
     */
    public void addDependency(Dependency dependency) {
        Class<?> anInterface = dependency.interfaceClass;
        if (((HashSet<Class<?>>) source).contains(anInterface)) {
            throw new IllegalArgumentException(
                    "Components are not allowed to depend on interfaces they themselves provide.");
        }
        ((HashSet<Dependency>) extractor).add(dependency);
    }

    public Component build() {
        if (codec == null) {
            throw new IllegalStateException("Missing required property: factory.");
        }
        // The provided and dependency sets are copied, so later addDependency calls do not change
        // the built Component; the extra interface set is passed as the same object.
        return new Component(
                new HashSet<>((HashSet<Class<?>>) source),
                new HashSet<>((HashSet<Dependency>) extractor),
                trackIndex,
                ((ComponentFactory) codec),
                (HashSet<Class<?>>) bufferInfo);
    }

    /**
     * Each extra interface is null-checked before any is added; intf is added unchecked, and
     * duplicates collapse in the set.
     */
    public AudioDecoder(Class<?> intf, Class<?>[] extraIntfs) {
        source = new HashSet<Class<?>>();
        extractor = new HashSet<Dependency>();
        trackIndex = 0;
        bufferInfo = new HashSet<Class<?>>();
        ((HashSet<Class<?>>) source).add(intf);
        for (Class<?> anInterface : extraIntfs) {
            NullChecks.checkNotNull(anInterface, "Null interface");
        }
        Collections.addAll(((HashSet<Class<?>>) source), extraIntfs);
    }

    /**
     * Stops and releases the codec before the extractor, closes the WAV file while ignoring close
     * errors, and nulls each field so a repeated call does nothing.
     */
    public void release() {
        if (codec != null) {
            ((MediaCodec) codec).stop();
            ((MediaCodec) codec).release();
            codec = null;
        }
        if (extractor != null) {
            ((MediaExtractor) extractor).release();
            extractor = null;
        }
        if (source != null) {
            ConverterSession session = (ConverterSession) source;
            if (session.file != null) {
                try {
                    session.file.close();
                } catch (IOException ignore) {
                }
                session.file = null;
            }
            source = null;
        }
    }

    public MediaFormat getFormat() {
        if (source != null) {
            ConverterSession session = (ConverterSession) source;
            // A session without a parsed header yields no format.
            if (session.header == null)
                return null;
            MediaFormat format = MediaFormat.createAudioFormat("audio/wav", session.header.sampleRate,
                    session.header.channels);
            int enc;
            // Format tag 3 is IEEE float.
            if (session.header.encoding == 3)
                enc = AudioFormat.ENCODING_PCM_FLOAT;
            else {
                switch (session.header.bitsPerSample) {
                    case 8 -> enc = AudioFormat.ENCODING_PCM_8BIT;
                    case 24 -> enc = AudioFormat.ENCODING_PCM_24BIT_PACKED;
                    case 32 -> enc = AudioFormat.ENCODING_PCM_32BIT;
                    default -> enc = AudioFormat.ENCODING_PCM_16BIT;
                }
            }
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, enc);
            // The byte rate is in bytes per second, so 176400 gives a bit rate of 1411200.
            int bitrate = session.header.byteRate * 8;
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // The data size divided by blockAlign gives the frame count, which is then scaled to
            // microseconds: 176400 bytes with blockAlign 4 are 44100 frames, which at 44100 Hz is
            // 1000000.
            long durationUs =
                    session.header.dataSize / session.header.blockAlign *
                            1000000L / session.header.sampleRate;
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            return format;
        }
        if (extractor != null) {
            return ((MediaExtractor) extractor).getTrackFormat(trackIndex);
        }
        return null;
    }

    public boolean open(String path) {
        // Earlier resources are freed first, so one decoder can be reopened on another path.
        release();
        try {
            ConverterSession session = new ConverterSession(0);
            session.file = null;
            session.header = null;
            session.readBuffer = null;
            source = session;
            // The WAV reader is tried first; when it declines, source is cleared so that the read
            // methods use the extractor and codec instead.
            if (session.open(path))
                return true;
            source = null;
            extractor = new MediaExtractor();
            ((MediaExtractor) extractor).setDataSource(path);
            int trackCount = ((MediaExtractor) extractor).getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat trackFormat = ((MediaExtractor) extractor).getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is decoded; its index is kept for getFormat, and the
                // decoder is configured without a surface or crypto.
                if (mime.startsWith("audio")) {
                    trackIndex = i;
                    codec = MediaCodec.createDecoderByType(mime);
                    ((MediaCodec) codec).configure(trackFormat, null, null, 0);
                    ((MediaExtractor) extractor).selectTrack(i);
                    ((MediaCodec) codec).start();
                    return true;
                }
            }
            return false;
        } catch (IOException ignore) {
            // An IOException from setDataSource or createDecoderByType frees whatever was built
            // and reports failure.
            release();
            return false;
        }
    }

    /**
     * Returns the next chunk as 16-bit samples in native byte order, or null at the end or on a
     * read error. The WAV path converts one read of readBuffer, while the codec path pumps the
     * extractor into the decoder until a non-empty output buffer appears.
     */
    public byte[] readPcm16() {
        MediaCodec.BufferInfo info = ((MediaCodec.BufferInfo) bufferInfo);
        if (source != null) {
            ConverterSession session = (ConverterSession) source;
            if (session.file == null)
                return null;
            int bytesRead = 0;
            try {
                // An IOException leaves bytesRead at 0, which returns null just as -1 does at end
                // of file.
                bytesRead = session.file.read(session.readBuffer);
            } catch (IOException ignore) {
            }
            if (bytesRead > 0) {
                // blockAlign over channels is the byte width of one channel's sample, so
                // channels are converted one sample at a time: for 16-bit stereo this is 4 / 2 =
                // 2, so 4096 bytes read give 2048 samples, and a trailing partial sample is
                // dropped.
                int sampleSize = session.header.blockAlign / session.header.channels;
                int sampleCount = bytesRead / sampleSize;
                ByteBuffer srcBytes = ByteBuffer.wrap(session.readBuffer).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer dstBytes = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.nativeOrder());
                int offset = 0;
                if (session.header.encoding == 3) {
                    for (int i = 0; i < sampleCount; i++) {
                        float value = srcBytes.getFloat(offset);
                        // A float sample is scaled by 32767 and truncated, so 0.5 becomes 16383.
                        short converted = (short) (int) (value * 32767.0f);
                        dstBytes.putShort(converted);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 8) {
                    for (int i = 0; i < sampleCount; i++) {
                        byte value = srcBytes.get(offset);
                        // Unsigned 8-bit data is centred on 128, so 0x80 maps to 0, 0xFF to 32512
                        // and 0x00 to -32768.
                        short signed8To16 = (short) ((Byte.toUnsignedInt(value) - 128) << 8);
                        dstBytes.putShort(signed8To16);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 16) {
                    for (int i = 0; i < sampleCount; i++) {
                        short value = srcBytes.getShort(offset);
                        dstBytes.putShort(value);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 24) {
                    for (int i = 0; i < sampleCount; i++) {
                        // Skipping the low byte leaves the upper two bytes of the little-endian
                        // 24-bit sample, which are read as one short.
                        offset++;
                        short hi = srcBytes.getShort(offset);
                        dstBytes.putShort(hi);
                        offset += sampleSize - 1;
                    }
                } else if (session.header.bitsPerSample == 32) {
                    for (int i = 0; i < sampleCount; i++) {
                        int val32 = srcBytes.getInt(offset);
                        // Only the upper 16 bits of a 32-bit sample are kept.
                        short val16 = (short) (val32 >> 16);
                        dstBytes.putShort(val16);
                        offset += sampleSize;
                    }
                }
                return dstBytes.array();
            }
            return null;
        }
        while (true) {
            // A timeout of 0 takes an input buffer only if one is free at once. While free buffers
            // remain, samples keep being queued before any output is collected.
            int inputIndex = ((MediaCodec) codec).dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = ((MediaCodec) codec).getInputBuffer(inputIndex);
                int sampleSize = ((MediaExtractor) extractor).readSampleData(inputBuffer, 0);
                if (sampleSize >= 0) {
                    // info is reused across calls, and dequeueOutputBuffer rewrites it only when
                    // it returns a buffer, so an end-of-stream flag left over from before a seek
                    // is cleared whenever new input is queued.
                    info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    ((MediaCodec) codec).queueInputBuffer(
                            inputIndex, 0, sampleSize, ((MediaExtractor) extractor).getSampleTime(), 0);
                    ((MediaExtractor) extractor).advance();
                    continue;
                } else {
                    ((MediaCodec) codec).queueInputBuffer(
                            inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
            // Output is awaited for up to 1000 microseconds. A buffer flagged end of stream still
            // gives its samples; once the flag is set and no samples are left the method returns
            // null.
            int outputIndex = ((MediaCodec) codec).dequeueOutputBuffer(info, 1000);
            if (outputIndex < 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                return null;
            // These status codes carry no data, so the loop tries again; empty output buffers are
            // likewise released and skipped.
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                    || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    || outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                continue;
            ByteBuffer outputBuffer = ((MediaCodec) codec).getOutputBuffer(outputIndex);
            int remaining = info.size - info.offset;
            byte[] pcm = new byte[remaining];
            outputBuffer.get(pcm);
            outputBuffer.clear();
            ((MediaCodec) codec).releaseOutputBuffer(outputIndex, false);
            if (remaining > 0)
                return pcm;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                return null;
        }
    }

    /**
     * Works like readPcm16 but yields native-order 32-bit floats with full scale near -1 to 1. The
     * WAV path converts from the file's own format, and the codec path converts the output of
     * readPcm16.
     */
    public byte[] readFloat() {
        if (source != null) {
            ConverterSession session = (ConverterSession) source;
            if (session.file == null)
                return null;
            int bytesRead = 0;
            try {
                bytesRead = session.file.read(session.readBuffer);
            } catch (IOException ignore) {
            }
            if (bytesRead > 0) {
                int sampleSize = session.header.blockAlign / session.header.channels;
                int sampleCount = bytesRead / sampleSize;
                ByteBuffer srcBytes = ByteBuffer.wrap(session.readBuffer).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer dstBytes = ByteBuffer.allocate(sampleCount * 4).order(ByteOrder.nativeOrder());
                int offset = 0;
                if (session.header.encoding == 3) {
                    for (int i = 0; i < sampleCount; i++) {
                        float value = srcBytes.getFloat(offset);
                        dstBytes.putFloat(value);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 8) {
                    for (int i = 0; i < sampleCount; i++) {
                        byte value = srcBytes.get(offset);
                        // A byte of 0xFF gives 127/128, about 0.992, and 0x00 gives -1.
                        float signed8To32 = (Byte.toUnsignedInt(value) - 128) / 128.0f;
                        dstBytes.putFloat(signed8To32);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 16) {
                    for (int i = 0; i < sampleCount; i++) {
                        short value = srcBytes.getShort(offset);
                        dstBytes.putFloat(value / 32768.0f);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 24) {
                    for (int i = 0; i < sampleCount; i++) {
                        // The top byte keeps its sign.
                        int s = (srcBytes.get(offset + 2) << 16)
                                | ((srcBytes.get(offset + 1) << 8) & 0xff00)
                                | (srcBytes.get(offset) & 0xff);
                        // The top byte is shifted as a signed value, so the bytes 00 00 80 form
                        // -8388608, which divided by 2 to the 23rd gives -1.0.
                        dstBytes.putFloat(s / 8388608f);
                        offset += sampleSize;
                    }
                } else if (session.header.bitsPerSample == 32) {
                    for (int i = 0; i < sampleCount; i++) {
                        int val32 = srcBytes.getInt(offset);
                        // Dividing by 2 to the 31st maps the int range onto -1 up to just below 1.
                        float valF = val32 / 2147483648f;
                        dstBytes.putFloat(valF);
                        offset += sampleSize;
                    }
                }
                return dstBytes.array();
            }
            return null;
        }
        byte[] samples16 = readPcm16();
        if (samples16 != null) {
            // Every 2 bytes are read as one native-order short, and each becomes 4 float bytes,
            // which is why the output is twice the input length.
            ByteBuffer srcBytes = ByteBuffer.wrap(samples16).order(ByteOrder.nativeOrder());
            ByteBuffer dstBytes = ByteBuffer.allocate(samples16.length * 2).order(ByteOrder.nativeOrder());
            short[] srcShorts = new short[samples16.length / 2];
            for (int i = 0; i < srcShorts.length; i++) {
                short value = srcBytes.getShort();
                float valueF = value / 32768.0f;
                dstBytes.putFloat(valueF);
            }
            return dstBytes.array();
        }
        return null;
    }

    public boolean seek(float seconds) {
        if (source != null) {
            ConverterSession session = (ConverterSession) source;
            if (session.file == null)
                return false;
            // The target frame times blockAlign, plus the data offset, gives the file position:
            // 1.5 s at 44100 Hz with blockAlign 4 and dataOffset 44 is frame 66150, at byte
            // 264644.
            long sample = (long) (seconds * session.header.sampleRate);
            long bytePos = sample * session.header.blockAlign + session.header.dataOffset;
            try {
                session.file.seek(bytePos);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        if (extractor != null) {
            // The extractor seeks to a sync sample at or after the target and then advances until
            // the sample time reaches the target or reads -1 at the end. The codec is flushed
            // afterwards so that buffers queued before the seek are dropped.
            long timeUs = (long) (seconds * 1000000);
            ((MediaExtractor) extractor).seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            do {
                long currentUs = ((MediaExtractor) extractor).getSampleTime();
                if (currentUs >= timeUs || currentUs == -1) {
                    break;
                }
                ((MediaExtractor) extractor).advance();
            } while (true);
            ((MediaCodec) codec).flush();
            return true;
        }
        return false;
    }
}
