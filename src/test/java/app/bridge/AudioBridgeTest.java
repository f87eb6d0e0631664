/*
 * Tests the audio bridge of a Robolectric-built BossAppMainActivity with small WAV files written
 * to a temporary folder. format() returns a JSON description of a file at once. convert, reverse
 * and split report through the activity's scriptQueue: "audio\fconverted\f" carries the input and
 * a JSON array of outputs, and "audio\fconvertfailed\f" carries the input. nextEvent polls that
 * queue under its lock, so a report may come from another thread; bad requests are already queued
 * when the call returns.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    BossAppMainActivity activity;
    AudioBridge audio;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        for (TransportBridge bridge : activity.bridges)
            if (bridge.getScheme().equals("audio"))
                audio = (AudioBridge) bridge;
    }

    /** A WAV file with the given format tag, channel count, rate and bits, holding data. */
    static ByteBuffer wav(int tag, int channels, int rate, int bits, byte[] data) {
        // align is bytes per frame, e.g. 2 channels × 16 bits / 8 = 4; the byte rate field is rate
        // × align, 176400 for 44100 Hz stereo 16-bit.
        int align = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The canonical 44-byte header: the RIFF size counts everything after its own 8 bytes (36
        // header bytes plus data) and the fmt chunk is 16 bytes.
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) tag).putShort((short) channels).putInt(rate).putInt(rate * align)
                .putShort((short) align).putShort((short) bits).put("data".getBytes()).putInt(data.length).put(data);
        return b;
    }

    String write(String name, ByteBuffer wav) throws Exception {
        File f = dir.newFile(name);
        Files.write(f.toPath(), wav.array());
        return f.getPath();
    }

    static ByteBuffer read(String path) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** 16-bit samples as little-endian bytes. */
    static byte[] pcm16(short... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    static byte[] dataOf(String path) throws Exception {
        ByteBuffer f = read(path);
        // Reads the data size at byte 40 and the samples from byte 44, so it only fits files whose
        // header has that 44-byte layout.
        byte[] data = new byte[f.getInt(40)];
        f.position(44);
        f.get(data);
        return data;
    }

    String nextEvent() throws Exception {
        // Up to 1000 polls 10 ms apart, about ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            synchronized (activity.scriptQueue) {
                if (!activity.scriptQueue.isEmpty()) return activity.scriptQueue.poll();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no event");
    }

    static String converted(String id, String... outputs) {
        JSONArray out = new JSONArray();
        for (String o : outputs) out.put(o);
        return "audio\fconverted\f" + id + "\f" + out;
    }

    @Test
    public void formatReportsStereo16BitWav() throws Exception {
        // 22050 frames of 4 bytes at 44100 Hz last 0.5 s; bitrate 44100 × 2 × 16 = 1411200.
        String in = write("in.wav", wav(1, 2, 44100, 16, new byte[22050 * 4]));
        JSONObject f = new JSONObject(audio.format(in));
        assertEquals("PCM", f.getString("format"));
        assertEquals(2, f.getInt("channels"));
        assertEquals(44100, f.getInt("samplerate"));
        assertEquals(16, f.getInt("bitdepth"));
        assertEquals(1411200, f.getInt("bitrate"));
        assertEquals(0.5, f.getDouble("duration"), 1e-6);
    }

    @Test
    public void convertResamplesToMono24Bit48k() throws Exception {
        int frames = 4410;
        short[] s = new short[frames * 2];
        // 4410 frames at 44100 Hz is 0.1 s of a 1 kHz sine at amplitude 16000, the same on both
        // channels.
        for (int n = 0; n < frames; n++)
            s[2 * n] = s[2 * n + 1] = (short) (16000 * Math.sin(2 * Math.PI * 1000 * n / 44100.0));
        String in = write("in.wav", wav(1, 2, 44100, 16, pcm16(s)));
        String out = dir.getRoot() + "/out.wav";
        audio.convert(in, "{\"file\":\"" + out + "\",\"format\":\"wav\",\"channels\":1,\"samplerate\":48000,"
                + "\"bitdepth\":24,\"bitrate\":0}");
        assertEquals(converted(in, out), nextEvent());

        ByteBuffer f = read(out);
        // Header fields: channels at 22, sample rate at 24, block align at 32 (1 × 24 / 8 = 3) and
        // bits at 34.
        assertEquals(1, f.getShort(22));
        assertEquals(48000, f.getInt(24));
        assertEquals(3, f.getShort(32));
        assertEquals(24, f.getShort(34));
        assertEquals(f.getInt(4), f.capacity() - 8);
        int outFrames = f.getInt(40) / 3;
        // 0.1 s at 48000 Hz is 4800 frames; 40 frames either way are allowed.
        assertEquals(4800, outFrames, 40);
        // The same 1 kHz tone at the new rate, allowing the filter a delay of up to two frames.
        double best = Double.MAX_VALUE;
        for (int lag = -2; lag <= 2; lag++) {
            double e = 0;
            for (int n = 100; n < 4700; n++) {
                // Builds a little-endian 24-bit sample; the top byte is left unmasked so its sign
                // extends into the int.
                int v = (f.get(44 + 3 * n) & 0xff) | (f.get(45 + 3 * n) & 0xff) << 8 | f.get(46 + 3 * n) << 16;
                // The reference is scaled by 256 since 16-bit input becomes 24-bit output, and the
                // first and last 100 frames are skipped.
                e += Math.pow(v - 16000 * 256 * Math.sin(2 * Math.PI * 1000 * (n + lag) / 48000.0), 2);
            }
            best = Math.min(best, Math.sqrt(e / 4600));
        }
        // The best lag's RMS error must be below 3% of the amplitude.
        assertTrue(best < 0.03 * 16000 * 256);
    }

    @Test
    public void convertDecodesACompressedFileToItsLastSample() throws Exception {
        // A decoder that gives each input back one buffer later, so the last samples come with
        // the end of the stream.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            byte[] held = new byte[0];

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(held);
                held = new byte[in.remaining()];
                in.get(held);
            }
        }));
        String in = dir.getRoot() + "/in.mp3";
        byte[] samples = pcm16((short) 1, (short) -2, (short) 3, (short) -4);
        // Four mono samples at 8000 Hz, converted to the same rate and depth, so the output data
        // must equal them byte for byte.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createAudioFormat("audio/mpeg", 8000, 1), samples);
        String out = dir.getRoot() + "/out.wav";
        audio.convert(in, "{\"file\":\"" + out + "\",\"format\":\"wav\",\"channels\":1,\"samplerate\":8000,"
                + "\"bitdepth\":16,\"bitrate\":0}");
        assertEquals(converted(in, out), nextEvent());
        // All eight bytes appearing shows the output was read until the decoder's end of stream,
        // where the held samples come out.
        assertArrayEquals(samples, dataOf(out));
    }

    @Test
    public void reverseWritesFramesInReverseOrder() throws Exception {
        short[] s = new short[2 * 5000];
        // The cast wraps i × 7919 into 16 bits, giving varied samples so that a wrong order shows.
        for (int i = 0; i < s.length; i++) s[i] = (short) (i * 7919);
        String in = write("in.wav", wav(1, 2, 44100, 16, pcm16(s)));
        String out = dir.getRoot() + "/rev.wav";
        audio.reverse(in, out);
        assertEquals(converted(in, out), nextEvent());
        short[] r = new short[s.length];
        // Output frame n is input frame 4999 − n with each frame's left and right kept in place.
        for (int n = 0; n < 5000; n++) {
            r[2 * n] = s[2 * (4999 - n)];
            r[2 * n + 1] = s[2 * (4999 - n) + 1];
        }
        assertArrayEquals(pcm16(r), dataOf(out));
    }

    @Test
    public void splitWritesOneMonoFilePerChannel() throws Exception {
        // A LIST chunk follows the samples, as many editors write one.
        ByteBuffer samples = wav(1, 2, 22050, 16, pcm16((short) 1, (short) -1, (short) 2, (short) -2));
        ByteBuffer file = ByteBuffer.allocate(samples.capacity() + 12).order(ByteOrder.LITTLE_ENDIAN)
                .put(samples.array()).put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        // The RIFF size at byte 4 is rewritten to cover the appended 12 bytes, so the file stays
        // consistent.
        String in = write("in.wav", file.putInt(4, file.capacity() - 8));
        String a = dir.getRoot() + "/a.wav", b = dir.getRoot() + "/b.wav";
        String outputs = new JSONArray().put(a).put(b).toString();
        audio.split(in, outputs);
        assertEquals("audio\fconverted\f" + in + "\f" + outputs, nextEvent());
        assertEquals(1, read(a).getShort(22));
        assertEquals(22050, read(b).getInt(24));
        // Interleaved frames (1, −1) and (2, −2): the first output takes the left samples 1, 2 and
        // the second the right samples −1, −2.
        assertArrayEquals(pcm16((short) 1, (short) 2), dataOf(a));
        assertArrayEquals(pcm16((short) -1, (short) -2), dataOf(b));
    }

    @Test
    public void convertToM4aWritesFileAndReports() throws Exception {
        // 8820 bytes of mono 16-bit zeros are 4410 frames, 0.1 s; the m4a output is asked for
        // stereo at 128000 bit/s and only checked for being non-empty.
        String in = write("in.wav", wav(1, 1, 44100, 16, new byte[8820]));
        String out = dir.getRoot() + "/out.m4a";
        audio.convert(in, "{\"file\":\"" + out + "\",\"format\":\"m4a\",\"channels\":2,\"samplerate\":44100,"
                + "\"bitdepth\":16,\"bitrate\":128000}");
        assertEquals(converted(in, out), nextEvent());
        assertTrue(new File(out).length() > 0);
    }

    @Test
    public void unreadableFileHasFormatError() throws Exception {
        File f = dir.newFile("notes.txt");
        // Begins with RIFF but has none of the WAVE structure after it.
        Files.write(f.toPath(), "RIFF but not audio".getBytes());
        JSONObject format = new JSONObject(audio.format(f.getPath()));
        assertEquals("error", format.getString("format"));
        // A file that can't be read is described with format "error" and zero channels.
        assertEquals(0, format.getInt("channels"));
    }

    @Test
    public void unsupportedBitDepthOrBadRequestFailsAtOnce() throws Exception {
        String in = write("in.wav", wav(1, 1, 44100, 16, new byte[400]));
        // Bit depth 12 is refused, and split with an output list that isn't JSON fails too; each
        // queues convertfailed with the input path.
        audio.convert(in, "{\"file\":\"x.wav\",\"format\":\"wav\",\"channels\":1,\"samplerate\":44100,"
                + "\"bitdepth\":12,\"bitrate\":0}");
        audio.split(in, "not json");
        synchronized (activity.scriptQueue) {
            assertEquals("audio\fconvertfailed\f" + in, activity.scriptQueue.poll());
            assertEquals("audio\fconvertfailed\f" + in, activity.scriptQueue.poll());
        }
    }

    @Test
    public void floatWavRoundTrip() throws Exception {
        ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(0.25f).putFloat(-0.5f).putFloat(0.999f).putFloat(-1f);
        // Format tag 3 with 32 bits holds four floats, two stereo frames.
        String in = write("in.wav", wav(3, 2, 8000, 32, data.array()));
        // Float data is reported with bit depth 0, and asking for bit depth 0 writes float again:
        // tag 3 at byte 20 and the same bytes.
        assertEquals(0, new JSONObject(audio.format(in)).getInt("bitdepth"));
        String out = dir.getRoot() + "/out.wav";
        audio.convert(in, "{\"file\":\"" + out + "\",\"format\":\"wav\",\"channels\":2,\"samplerate\":8000,"
                + "\"bitdepth\":0,\"bitrate\":0}");
        assertEquals(converted(in, out), nextEvent());
        assertEquals(3, read(out).getShort(20));
        assertArrayEquals(data.array(), dataOf(out));
    }

    @Test
    public void eightBitIsUnsigned() throws Exception {
        // Unsigned 8-bit samples centre on 0x80.
        String in = write("in.wav", wav(1, 1, 8000, 8, new byte[] {(byte) 0x80, (byte) 0xff, 0, 0x40}));
        assertEquals(8, new JSONObject(audio.format(in)).getInt("bitdepth"));
        String out = dir.getRoot() + "/out.wav";
        audio.convert(in, "{\"file\":\"" + out + "\",\"format\":\"wav\",\"channels\":1,\"samplerate\":8000,"
                + "\"bitdepth\":16,\"bitrate\":0}");
        assertEquals(converted(in, out), nextEvent());
        // Each byte minus 128, shifted left 8: 0x80 → 0, 0xff → 127 × 256 = 32512, 0 → −32768,
        // 0x40 → −64 × 256 = −16384.
        assertArrayEquals(pcm16((short) 0, (short) 32512, (short) -32768, (short) -16384), dataOf(out));
        String back = dir.getRoot() + "/back.wav";
        audio.convert(out, "{\"file\":\"" + back + "\",\"format\":\"wav\",\"channels\":1,\"samplerate\":8000,"
                + "\"bitdepth\":8,\"bitrate\":0}");
        assertEquals(converted(out, back), nextEvent());
        // Converting back to 8 bits restores the original bytes.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xff, 0, 0x40}, dataOf(back));
    }
}
