/*
 * Exercises the bridge registered under the "bssIr" scheme. Given a JSON request naming a WAV
 * file, it converts the file into one float file per channel in the external cache on a background
 * task, and reports through the activity's script queue. The tests write small 16-bit 8 kHz WAV
 * files, call convert to get a task id, then poll the queue for that id's progress and result
 * events. Each event is a string of fields separated by form feeds. Holding the queue's lock
 * stalls a task at its first event, which lets a test cancel it or block its output path before it
 * writes.
 */
package app.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge.TransportBridge;
import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class IrBridgeTest {
    /**
     * Holds the generated input files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    BossAppMainActivity activity;
    IrBridge ir;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        // Picks the bridge out of the activity's list by scheme. If none matched, ir would stay
        // null and every test would fail.
        for (TransportBridge bridge : activity.bridges)
            if (bridge.getScheme().equals("bssIr"))
                ir = (IrBridge) bridge;
    }

    /** A 16-bit 8 kHz WAV file of the given interleaved samples. */
    String wav(String name, int channels, short... samples) throws Exception {
        // Builds a 44-byte RIFF/WAVE header with a 16-byte PCM fmt chunk, followed by the samples.
        // The RIFF size is 36 plus the data length: four samples give 8 data bytes and a RIFF size
        // of 44. The byte rate is 8000 × 2 × channels and the block align is 2 × channels.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(8000).putInt(8000 * 2 * channels)
                .putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes())
                .putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    String convert(String path) {
        // The request is built by concatenation, so the path must contain no quote or backslash
        // for the JSON to stay valid.
        return ir.convert("{\"path\":\"" + path + "\",\"stereoProc\":0,\"type\":\"cab\"}");
    }

    /** The task's events, in order, up to its result. */
    List<String> events(String id) throws Exception {
        List<String> events = new ArrayList<>();
        // Polls up to 1000 times and sleeps 10 ms only when the queue is empty. Events for other
        // ids are dropped but still use up polls.
        for (int i = 0; i < 1000; i++) {
            String e;
            // Reads under the queue's own monitor, the same one the tests hold to stall a task.
            synchronized (activity.scriptQueue) {
                e = activity.scriptQueue.poll();
            }
            if (e == null) {
                Thread.sleep(10);
            } else if (e.contains("\f" + id + "\f")) {
                events.add(e);
                if (e.startsWith("bssIr\fonResult\f"))
                    return events;
            }
        }
        throw new AssertionError("no result");
    }

    String result(String id) throws Exception {
        List<String> e = events(id);
        return e.get(e.size() - 1);
    }

    /**
     * Expected result line: scheme, onResult, id, code, then the left and right paths, all
     * separated by form feeds.
     */
    static String result(String id, int code, String l, String r) {
        return "bssIr\fonResult\f" + id + "\f" + code + "\f" + l + "\f" + r;
    }

    /** The cab file expected for the given channel samples: 1024 little-endian floats. */
    static byte[] cab(short... samples) {
        // 4096 bytes hold 1024 floats. The given samples fill the start and the rest stays zero.
        // Each sample is divided by 32768, so 16384 becomes 0.5.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putFloat(s / 32768f);
        return b.array();
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void convertWritesOneCabFilePerChannel() throws Exception {
        String id = convert(wav("stereo.wav", 2, (short) 1000, (short) -1000, (short) 16384, (short) 32767));
        assertEquals(id.toUpperCase(), id);
        List<String> events = events(id);
        assertEquals("bssIr\fonProgress\f" + id + "\f0", events.get(0));
        assertTrue(events.contains("bssIr\fonProgress\f" + id + "\f100"));
        File cache = activity.getExternalCacheDir();
        String l = new File(cache, "RLD" + id + ".tmp").getPath(), r = new File(cache, "RLD" + id + "_R.tmp").getPath();
        assertEquals(result(id, 0, l, r), events.get(events.size() - 1));
        // The interleaved input splits by channel: frames 1000 and 16384 go left, and -1000 and
        // 32767 go right.
        assertArrayEquals(cab((short) 1000, (short) 16384), read(l));
        assertArrayEquals(cab((short) -1000, (short) 32767), read(r));
        // A task is removed from the task map once it has reported its result.
        assertTrue(ir.tasks.isEmpty());

        // A mono wave fills both channels.
        id = convert(wav("mono.wav", 1, (short) -5, (short) 7));
        // Field 3 is the result code; fields 4 and 5 are the left and right paths.
        String[] fields = result(id).split("\f");
        assertEquals("0", fields[3]);
        assertArrayEquals(cab((short) -5, (short) 7), read(fields[4]));
        assertArrayEquals(cab((short) -5, (short) 7), read(fields[5]));
    }

    @Test
    public void cancelEndsTheTaskWithoutFiles() throws Exception {
        String id;
        // Holding the queue stops the task at its first progress event, before it converts.
        synchronized (activity.scriptQueue) {
            id = convert(wav("in.wav", 1, (short) 1, (short) 2));
            // The cancel arrives while the task is stalled, so the task ends with code 8192, empty
            // paths and no left file.
            ir.cancel(id);
        }
        assertEquals(result(id, 8192, "", ""), result(id));
        assertFalse(new File(activity.getExternalCacheDir(), "RLD" + id + ".tmp").exists());
        String done = id;
        // The finished task is no longer in the map, so a second cancel of the same id throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> ir.cancel(done));
    }

    @Test
    public void failuresReportTheirResultCodes() throws Exception {
        // An empty path and a missing file both end with 4097. Three channels and non-audio
        // content end with 4099. The blocked write below ends with 4098. None of these results
        // carries paths.
        String id = convert("");
        assertEquals(result(id, 4097, "", ""), result(id));
        id = convert(dir.getRoot() + "/missing.wav");
        assertEquals(result(id, 4097, "", ""), result(id));
        id = convert(wav("three.wav", 3, (short) 1, (short) 2, (short) 3));
        assertEquals(result(id, 4099, "", ""), result(id));
        File text = dir.newFile("notes.txt");
        Files.write(text.toPath(), "not audio".getBytes());
        id = convert(text.getPath());
        assertEquals(result(id, 4099, "", ""), result(id));

        // A directory in the place of the L file makes the write fail.
        synchronized (activity.scriptQueue) {
            id = convert(wav("in.wav", 1, (short) 1));
            assertTrue(new File(activity.getExternalCacheDir(), "RLD" + id + ".tmp").mkdirs());
        }
        assertEquals(result(id, 4098, "", ""), result(id));

        // A request without stereoProc and type returns an empty id and leaves no task behind.
        assertEquals("", ir.convert("{\"path\":\"x.wav\"}"));
        assertTrue(ir.tasks.isEmpty());
    }
}
