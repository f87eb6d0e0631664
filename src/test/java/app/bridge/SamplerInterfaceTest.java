/*
 * Tests the "sampler" bridge: create(n) makes players addressed by index, and each player opens a
 * WAV file and plays it within a begin/end window. Playback is driven by hand, because periods
 * calls the PlaybackListener period callback on player 0's track. status returns player 0's time,
 * state and per-channel peak power as JSON. events drains what the players posted to
 * activity.scriptQueue, and each test releases the sampler afterwards.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.PlaybackListener;
import playback.AudioPlayer;
import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SamplerInterfaceTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    BossAppMainActivity activity;
    SamplerInterface sampler;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        // The sampler is the bridge whose scheme is "sampler".
        for (TransportBridge bridge : activity.bridges)
            if (bridge.getScheme().equals("sampler"))
                sampler = (SamplerInterface) bridge;
    }

    @After
    public void end() {
        sampler.release();
    }

    /** A 16-bit WAV of a 500 Hz tone at half scale on every channel. */
    String tone(int channels, int rate, int frames) throws Exception {
        short[] s = new short[frames * channels];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (16000 * Math.sin(2 * Math.PI * 500 * (i / channels) / rate));
        File f = dir.newFile();
        // Builds the file with AudioBridgeTest's WAV helper, using 16-bit samples.
        Files.write(f.toPath(), AudioBridgeTest.wav(1, channels, rate, 16, AudioBridgeTest.pcm16(s)).array());
        return f.getPath();
    }

    /** Runs the track's period callback n times, as the platform would while playing. */
    void periods(int n) {
        AudioPlayer p = sampler.players[0];
        for (int i = 0; i < n; i++)
            new PlaybackListener(p).onPeriodicNotification(p.track);
    }

    JSONObject status() throws Exception {
        return new JSONArray(sampler.status()).getJSONObject(0);
    }

    List<String> events() {
        synchronized (activity.scriptQueue) {
            List<String> all = new ArrayList<>(activity.scriptQueue);
            activity.scriptQueue.clear();
            return all;
        }
    }

    @Test
    public void playAdvancesTimeAndReportsLevels() throws Exception {
        // Two channels of 44100 frames at 44100 Hz make one second, which totaltime reports.
        String wav = tone(2, 44100, 44100);
        sampler.create(2);
        assertTrue(sampler.open(0, wav));
        assertEquals(wav, sampler.file(0));
        assertEquals(1f, sampler.totaltime(0), 1e-6);
        sampler.play(0);
        periods(6);
        JSONObject s = status();
        // Each period advances 256 frames, so six give 1536 / 44100 ≈ 0.0348 seconds. State 1
        // means playing.
        assertEquals(6 * 256 / 44100.0, s.getDouble("time"), 1e-4);
        assertEquals(1, s.getInt("state"));
        assertTrue(s.getJSONArray("peakpower").getDouble(0) > -120);
        // Levels lag the writes by the track's five periods; after a read they start afresh, so
        // the first period's ramp in no longer counts: the tone's RMS 11314 of 32768 is -9.2 dB.
        periods(5);
        s = status();
        assertEquals(-9.2, s.getJSONArray("peakpower").getDouble(0), 0.2);
        assertEquals(-9.2, s.getJSONArray("peakpower").getDouble(1), 0.2);
    }

    @Test
    public void stopFadesOutThenStops() throws Exception {
        sampler.create(1);
        sampler.open(0, tone(1, 44100, 44100));
        sampler.fadeout(0, 0.02f);
        sampler.play(0);
        periods(2);
        // After stop, the player stays in state 1 for one more period while it fades. Then it
        // reaches state 0 and posts a single stop event.
        sampler.stop(0);
        periods(1);
        assertEquals(1, status().getInt("state"));
        periods(1);
        assertEquals(0, status().getInt("state"));
        assertEquals(List.of("sampler\fstop\f0"), events());
    }

    @Test
    public void repeatOncePlaysTheWindowTwice() throws Exception {
        sampler.create(1);
        // Half a second of tone: 4000 frames at 8000 Hz.
        sampler.open(0, tone(1, 8000, 4000));
        assertEquals(1, sampler.repeat(0, 1));
        sampler.play(0);
        do
            periods(1);
        while (sampler.players[0].playing && sampler.players[0].framesPlayed < 20000);
        // One repeat plays the 4000 frames twice, 8000 in all, within two 512-frame periods. Then
        // it posts eof followed by stop.
        assertEquals(8000, sampler.players[0].framesPlayed, 2 * 512);
        assertEquals(List.of("sampler\feof\f0", "sampler\fstop\f0"), events());
    }

    @Test
    public void settersKeepValuesInRange() throws Exception {
        sampler.create(1);
        sampler.open(0, tone(1, 8000, 8000));
        // Values out of range leave the setting as it was and return it. Volume 1.5, speed 2.5 and
        // pitch 2401 keep 1, 1 and 0, and begin 1.2 keeps 0.3. Negative fades come back as 0,
        // repeat -2 as 0, and repeat -1 is accepted.
        assertEquals(1f, sampler.volume(0, 1.5f), 0);
        assertEquals(0.5f, sampler.volume(0, 0.5f), 0);
        assertEquals(0f, sampler.fadein(0, -1f), 0);
        assertEquals(0f, sampler.fadeout(0, -0.1f), 0);
        assertEquals(0, sampler.repeat(0, -2));
        assertEquals(-1, sampler.repeat(0, -1));
        assertEquals(1f, sampler.speed(0, 2.5f), 0);
        assertEquals(2f, sampler.speed(0, 2f), 0);
        // An accepted speed is also applied to the AudioTrack's playback params.
        assertEquals(2f, sampler.players[0].track.getPlaybackParams().getSpeed(), 0);
        assertEquals(0f, sampler.pitch(0, 2401f), 0);
        assertEquals(-2400f, sampler.pitch(0, -2400f), 0);
        assertEquals(0.3f, sampler.begin(0, 0.3f), 1e-6);
        assertEquals(0.3f, sampler.begin(0, 1.2f), 1e-6);
        assertEquals(0.7f, sampler.end(0, 0.9f), 1e-6);
    }

    @Test
    public void missingChannelsGiveNeutralDefaults() throws Exception {
        // With no players created, getters return neutral values instead of throwing: volume 1 and
        // an empty status.
        assertEquals(1f, sampler.volume(0), 0);
        assertEquals("", sampler.status());
        sampler.create(1);
        // Index 1 is past the single player created, so open fails.
        assertFalse(sampler.open(1, tone(1, 8000, 80)));
        assertEquals("", sampler.file(-1));
        assertEquals(1f, sampler.speed(3, 1.5f), 0);
        assertEquals(0f, sampler.totaltime(2), 0);
    }

    @Test
    public void nineChannelFileIsRefused() throws Exception {
        sampler.create(1);
        // A nine-channel file is refused, and the player is left without a track.
        assertFalse(sampler.open(0, tone(9, 8000, 80)));
        assertEquals(null, sampler.players[0].track);
    }

    @Test
    public void locateClampsToTheWindow() throws Exception {
        sampler.create(1);
        sampler.open(0, tone(1, 8000, 8000));
        sampler.begin(0, 0.2f);
        sampler.end(0, 0.3f);
        // With begin 0.2 and end 0.3, the window on this one-second file runs from 0.2 to 0.7
        // seconds, as the asserts show. So 0.9 lands at 0.7 and 0.1 at 0.2.
        sampler.locate(0, 0.9f);
        assertEquals(0.7, status().getDouble("time"), 1e-6);
        sampler.locate(0, 0.1f);
        assertEquals(0.2, status().getDouble("time"), 1e-6);
    }
}
