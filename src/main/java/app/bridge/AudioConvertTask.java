/*
 * Background conversion for AudioBridge. The event id is the source path (as for reverse). With an
 * output format, the source is converted to that channel count and sample rate and written to the
 * output path as WAV or m4a. With a list of paths, each source channel i is written to paths[i] as
 * a mono WAV at the source's rate. The result goes to the page as "audio\fconverted\f<id>\f<outputs
 * as JSON>" or "audio\fconvertfailed\f<id>".
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.audio.AudioDecoder;
import app.audio.AudioWriter;
import app.audio.SincResampler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;

public final class AudioConvertTask extends Thread {
    public final AudioBridge bridge;
    public final String id;
    public final String[] paths;
    /** The output format, or null when splitting channels. */
    public final MediaFormat format;
    public final String outputsJson;

    public AudioConvertTask(AudioBridge bridge, String id, String path, MediaFormat format) {
        this.bridge = bridge;
        this.id = id;
        this.paths = new String[] {path};
        this.format = format;
        this.outputsJson = new JSONArray().put(path).toString();
    }

    public AudioConvertTask(AudioBridge bridge, String id, String[] paths, String pathsJson) {
        this.bridge = bridge;
        this.id = id;
        this.paths = paths;
        this.format = null;
        this.outputsJson = pathsJson;
    }

    @Override
    public void run() {
        AudioDecoder decoder = new AudioDecoder();
        AudioWriter[] writers = new AudioWriter[paths.length];
        boolean done = false;
        try {
            done = decoder.open(id) && convert(decoder, writers);
        } catch (Exception e) {
            done = false;
        } finally {
            decoder.release();
            for (AudioWriter writer : writers)
                if (writer != null)
                    writer.release();
        }
        bridge.enqueue(done ? "audio\fconverted\f" + id + "\f" + outputsJson : "audio\fconvertfailed\f" + id);
    }

    private boolean convert(AudioDecoder decoder, AudioWriter[] writers) {
        MediaFormat source = decoder.getFormat();
        int channels = source.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int rate = source.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        MediaFormat[] formats = new MediaFormat[paths.length];
        if (format != null) {
            formats[0] = format;
        } else {
            if (paths.length > channels)
                return false;
            for (int i = 0; i < paths.length; i++) {
                formats[i] = MediaFormat.createAudioFormat("audio/wav", rate, 1);
                formats[i].setInteger(MediaFormat.KEY_PCM_ENCODING, source.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        ? source.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT);
            }
        }
        SincResampler[] resamplers = new SincResampler[paths.length];
        for (int i = 0; i < paths.length; i++) {
            writers[i] = new AudioWriter();
            if (!writers[i].start(paths[i], formats[i]))
                return false;
            resamplers[i] = new SincResampler(rate, formats[i].getInteger(MediaFormat.KEY_SAMPLE_RATE));
        }
        for (byte[] chunk = decoder.readFloat(); ; chunk = decoder.readFloat()) {
            for (int i = 0; i < paths.length; i++) {
                int outChannels = formats[i].getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                byte[] block = chunk == null ? null
                        : mix(chunk, channels, outChannels, format != null ? -1 : i);
                block = resamplers[i].resample(outChannels, block);
                if (block != null && !writers[i].write(block))
                    return false;
            }
            if (chunk == null)
                return true;
        }
    }

    /**
     * Maps interleaved float frames from one channel count to another: onlyChannel >= 0 takes that
     * source channel alone; a mono output averages all inputs; otherwise output channel c takes
     * input channel c modulo the input count.
     */
    private static byte[] mix(byte[] chunk, int inChannels, int outChannels, int onlyChannel) {
        FloatBuffer src = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder()).asFloatBuffer();
        int frames = src.remaining() / inChannels;
        ByteBuffer dst = ByteBuffer.allocate(frames * outChannels * 4).order(ByteOrder.nativeOrder());
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < outChannels; c++) {
                float value;
                if (onlyChannel >= 0) {
                    value = src.get(f * inChannels + onlyChannel);
                } else if (outChannels == 1) {
                    value = 0;
                    for (int k = 0; k < inChannels; k++)
                        value += src.get(f * inChannels + k);
                    value /= inChannels;
                } else {
                    value = src.get(f * inChannels + c % inChannels);
                }
                dst.putFloat(value);
            }
        }
        return dst.array();
    }
}
