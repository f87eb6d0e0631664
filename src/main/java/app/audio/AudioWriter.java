/*
 * Writes PCM audio to a file either as WAV, through the session object and its WavHeader, or as
 * AAC in an MPEG-4 container through a MediaCodec encoder whose output MuxerThread drains. start
 * picks the path from the format's MIME type and always ends any previous recording first. write
 * then takes blocks of 32-bit float samples and either converts them to the header's sample format
 * or feeds them to the encoder as 16-bit PCM. release finishes a recording: it signals end of
 * stream, waits for the drain thread, and stops the codec before tearing down the session.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.emoji2.text.StateHolder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 封裝 WAV / M4A 寫檔流程。
 */
public final class AudioWriter {
    /**
     * Non-null only while a WAV recording is open, which is how write chooses the WAV path over
     * the encoder.
     */
    public StateHolder session = null;

    public MediaMuxer muxer = null;
    public MediaCodec codec = null;
    public MuxerThread drainThread = null;
    /**
     * sampleRate and channelCount are copied from the AAC format and used by write to turn the
     * running frame count into presentation timestamps.
     */
    public double sampleRate = 0.0;
    public int channelCount = 0;
    /**
     * Counts frames queued to the encoder, not individual samples.
     */
    public int framesWritten = 0;

    // 釋放資源
    public void release() {
        if (drainThread != null) {
            int inputBufferIndex;
            // Polls with a 1 ms timeout until the encoder frees an input slot, since the
            // end-of-stream marker must go into a real input buffer.
            do {
                inputBufferIndex = codec.dequeueInputBuffer(1000);
            } while (inputBufferIndex < 0);

            // An empty buffer flagged end-of-stream lets the encoder flush its remaining output,
            // which MuxerThread waits for before stopping the muxer.
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drainThread.interrupt();

            try {
                // Joining before codec.stop ensures the drain thread has finished using the codec
                // and the muxer.
                drainThread.join();
            } catch (InterruptedException ex) {
            }

            drainThread = null;
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (session != null) {
            session.closeWav();
            session = null;
        }
    }

    // 開始寫檔（PCM → WAV / M4A）
    public boolean start(String path, MediaFormat format) {
        // Ending any previous recording first means a second start call never leaves an earlier
        // encoder or drain thread running.
        release();

        try {
            if (format.getString(MediaFormat.KEY_MIME).equals("audio/wav")) {
                session = new StateHolder(4, false);
                session.pressureOrFile = null;
                session.controllersOrStream = null;
                session.pitchBendOrHeader = null;
                // For WAV the result of session.openWav decides success; no encoder or thread is
                // created.
                return session.openWav(path, format);
            }

            if (!format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                return false;
            }

            // Both keys must be present; a missing key throws into the catch, which tears down and
            // returns false.
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            framesWritten = 0;

            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The drain thread starts only after the codec is started, because its first call is
            // dequeueOutputBuffer.
            drainThread = new MuxerThread(this);
            drainThread.start();

            return true;
        } catch (Exception ex) {
            // release leaves the muxer to the drain thread, so one that never got that far is
            // released here.
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            release();
            return false;
        }
    }

    public boolean write(byte[] bytes) {
        if (session != null) {
            // A null DataOutputStream or null input rejects the write without touching the byte
            // count.
            if (session.controllersOrStream == null || bytes == null) {
                return false;
            }

            // 輸入為 32-bit float 交錯 PCM
            int frameSize = 4 * ((WavHeader) session.pitchBendOrHeader).channels;
            // A trailing partial frame is dropped: for stereo input a frame is 4 * 2 = 8 bytes, so
            // 4100 bytes give 512 frames.
            int frames = bytes.length / frameSize;
            // Output size follows the header's blockAlign, so with stereo 16-bit (blockAlign 4)
            // the 512 frames become 2048 bytes.
            int byteLen = frames * ((WavHeader) session.pitchBendOrHeader).blockAlign;
            int totalSamples = frames * ((WavHeader) session.pitchBendOrHeader).channels;

            ByteBuffer input = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.nativeOrder());
            // WAV sample data is little-endian, while the input is read in the device's native
            // order.
            ByteBuffer output = ByteBuffer.allocate(byteLen)
                    .order(ByteOrder.LITTLE_ENDIAN);

            // 3 = IEEE float
            if (((WavHeader) session.pitchBendOrHeader).encoding == 3) {
                // Float output copies each sample unchanged apart from byte order.
                while (totalSamples-- > 0) {
                    output.putFloat(input.getFloat());
                }
            } else {
                switch (((WavHeader) session.pitchBendOrHeader).bitsPerSample) {
                    case 8:
                        while (totalSamples-- > 0) {
                            // Eight-bit WAV is unsigned with 128 as silence: 0.0 maps to 128, -1.0
                            // to 0, and 1.0 gives 256, clamped to 255.
                            int value = (int) (input.getFloat() * 128.0f) + 128;
                            if (value > 255) {
                                value = 255;
                            }
                            if (value < 0) {
                                value = 0;
                            }
                            output.put((byte) value);
                        }
                        break;
                    case 16:
                        while (totalSamples-- > 0) {
                            // 0.5 becomes 16384; full-scale 1.0 gives 32768, which is clamped to
                            // 32767 so the short cast does not wrap to -32768.
                            int value = (int) (input.getFloat() * 32768.0f);
                            if (value > 32767) {
                                value = 32767;
                            }
                            if (value < -32768) {
                                value = -32768;
                            }
                            output.putShort((short) value);
                        }
                        break;
                    case 24:
                        while (totalSamples-- > 0) {
                            int value = (int) (input.getFloat() * 8.388608E6f);
                            if (value > 8388607) {
                                value = 8388607;
                            }
                            if (value < -8388608) {
                                value = -8388608;
                            }
                            // Each 24-bit sample is written as three bytes of the clamped int,
                            // lowest first.
                            output.put((byte) value);
                            output.put((byte) (value >> 8));
                            output.put((byte) (value >> 16));
                        }
                        break;
                    case 32:
                        while (totalSamples-- > 0) {
                            // The product is held in a long so that 1.0, which gives 2147483648,
                            // can be clamped before the int cast instead of overflowing.
                            long value = (long) (input.getFloat() * 2.1474836E9f);
                            if (value > 2147483647L) {
                                value = 2147483647L;
                            }
                            if (value < -2147483648L) {
                                value = -2147483648L;
                            }
                            output.putInt((int) value);
                        }
                        break;
                }
            }

            // If the write throws, false is returned and bytesWritten is left unchanged.
            try {
                ((DataOutputStream) session.controllersOrStream).write(output.array());
            } catch (IOException ex) {
                return false;
            }

            ((WavHeader) session.pitchBendOrHeader).bytesWritten += byteLen;
            return true;
        }

        ByteBuffer input = ByteBuffer.wrap(bytes)
                .order(ByteOrder.nativeOrder());
        // For the encoder each 4-byte float becomes a 2-byte short, so the output is half the
        // input size.
        ByteBuffer output = ByteBuffer.allocate(bytes.length / 2)
                .order(ByteOrder.nativeOrder());

        // One short per float, so 4096 input bytes give 1024 samples.
        int sampleCount = bytes.length / (2 * 2);
        while (sampleCount-- > 0) {
            int value = (int) (32768.0f * input.getFloat());
            if (value > 32767) {
                value = 32767;
            }
            if (value < -32768) {
                value = -32768;
            }
            output.putShort((short) value);
        }

        bytes = output.array();
        if (session != null) {
            if (session.controllersOrStream == null || bytes == null) {
                return false;
            }

            int frameSize = 2 * ((WavHeader) session.pitchBendOrHeader).channels;
            int frames = bytes.length / frameSize;
            int byteLen = frames * ((WavHeader) session.pitchBendOrHeader).blockAlign;
            int totalSamples = frames * ((WavHeader) session.pitchBendOrHeader).channels;

            input = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            output = ByteBuffer.allocate(byteLen).order(ByteOrder.LITTLE_ENDIAN);

            if (((WavHeader) session.pitchBendOrHeader).encoding == 3) {
                while (totalSamples-- > 0) {
                    output.putFloat(input.getShort() / 32768.0f);
                }
            } else {
                switch (((WavHeader) session.pitchBendOrHeader).bitsPerSample) {
                    case 8:
                        while (totalSamples-- > 0) {
                            output.put((byte) ((input.getShort() + 32768) >> 8));
                        }
                        break;
                    case 16:
                        while (totalSamples-- > 0) {
                            output.putShort(input.getShort());
                        }
                        break;
                    case 24:
                        while (totalSamples-- > 0) {
                            short value = input.getShort();
                            output.put((byte) 0);
                            output.put((byte) value);
                            output.put((byte) (value >> 8));
                        }
                        break;
                    case 32:
                        while (totalSamples-- > 0) {
                            output.putInt(input.getShort() << 16);
                        }
                        break;
                }
            }

            try {
                ((DataOutputStream) session.controllersOrStream).write(output.array());
            } catch (IOException ex) {
                return false;
            }

            ((WavHeader) session.pitchBendOrHeader).bytesWritten += byteLen;
            return true;
        }

        int totalBytes = bytes.length;
        // Loops until every byte is queued, polling with a 1 ms timeout while all input buffers
        // are held by the encoder, so the caller blocks when the encoder falls behind.
        for (int offset = 0; totalBytes > 0;) {
            int inputBufferIndex = codec.dequeueInputBuffer(1000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();

                // Each chunk is capped by the input buffer's capacity, so a large block is split
                // across several buffers.
                int chunk = inputBuffer.limit();
                if (chunk > totalBytes) {
                    chunk = totalBytes;
                }

                inputBuffer.put(bytes, offset, chunk);
                // Timestamp in microseconds from frames queued so far; the long multiply avoids
                // int overflow. At 44100 Hz after 1024 frames it is 1024 * 1000000 / 44100, about
                // 23219.
                double elapsedUs = (framesWritten * 1000000L) / sampleRate;
                codec.queueInputBuffer(inputBufferIndex, 0, chunk, (long) elapsedUs, 0);
                offset += chunk;
                totalBytes -= chunk;
                // Counts frames, so with stereo a 4096-byte chunk adds 4096 / 4 = 1024.
                framesWritten += chunk / (channelCount * 2); // 16-bit PCM = 2 bytes per sample
            }
        }

        return true;
    }
}
