/*
 * Drives AudioPlayer and AudioRecorder with Robolectric's shadow media classes and reads back the
 * bridge messages they queue on a real BossAppMainActivity's scriptQueue. Each message is a
 * scheme, an event and a path joined by form feeds. The player helper links a player to a
 * BridgeChannel whose PlayerBridge is built on that same activity, which is also the player's
 * host; the recorder test wires a RecorderBridge the same way.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.net.Uri;

import androidx.emoji2.text.BridgeChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.bridge.PlayerBridge;
import app.bridge.RecorderBridge;
import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerRecorderTest {
    private final BossAppMainActivity host = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();

    private AudioPlayer player(String path) {
        AudioPlayer player = new AudioPlayer();
        player.channel = new BridgeChannel();
        player.channel.bridge = new PlayerBridge(host);
        player.host = host;
        player.path = path;
        return player;
    }

    @Test
    public void completionReportsEofThenStop() {
        // The shadow player can only prepare sources registered with media info; here a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer player = player("/music/a.wav");
        assertTrue(player.prepare());
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        // Completion queues two messages, end of file before stop.
        assertEquals(List.of("player\feof\f/music/a.wav", "player\fstop\f/music/a.wav"), new ArrayList<>(host.scriptQueue));
    }

    @Test
    public void resourceErrorReleasesPlayerAndReportsError() {
        String path = "android.resource://" + host.getPackageName() + "/raw/a";
        // A resource URI is registered through the DataSource overload that takes a context and a
        // Uri, not the one for a plain path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer player = player(path);
        assertTrue(player.prepare());
        // An error releases the player, leaving mediaPlayer null, and queues a single error
        // message.
        shadowOf(player.mediaPlayer).invokeErrorListener(1, 0);
        assertNull(player.mediaPlayer);
        assertEquals(List.of("player\ferror\f" + path), new ArrayList<>(host.scriptQueue));
    }

    @Test
    public void unknownFileFailsToPrepareAndClearsPath() {
        AudioPlayer player = player("/music/none.wav");
        // Nothing is registered for this path, so prepare fails and the player keeps neither a
        // media player nor the path.
        assertFalse(player.prepare());
        assertNull(player.mediaPlayer);
        assertNull(player.path);
    }

    @Test
    public void recorderErrorStopsRecorderAndReportsError() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        recorder.channel = new BridgeChannel();
        recorder.channel.bridge = new RecorderBridge(host);
        recorder.path = host.getCacheDir() + "/take.m4a";
        recorder.mediaRecorder = new MediaRecorder(host);
        // The recorder is set up by hand in MediaRecorder's required order: source, output format,
        // encoder, output file, then prepare and start.
        recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.mediaRecorder.setOutputFile(recorder.path);
        recorder.mediaRecorder.prepare();
        recorder.mediaRecorder.start();
        // The listener is called directly rather than through the shadow recorder.
        new RecorderErrorListener(recorder).onError(recorder.mediaRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertNull(recorder.mediaRecorder);
        assertEquals(List.of("recorder\ferror\f" + recorder.path), new ArrayList<>(host.scriptQueue));

        // The recorder reaches its maximum duration: that comes as info, and is a stop.
        host.scriptQueue.clear();
        recorder.mediaRecorder = new MediaRecorder(host);
        // The info is fed with a fresh recorder that was never started; reaching the maximum
        // duration still clears mediaRecorder and queues stop, not error.
        new RecorderErrorListener(recorder).onInfo(recorder.mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNull(recorder.mediaRecorder);
        assertEquals(List.of("recorder\fstop\f" + recorder.path), new ArrayList<>(host.scriptQueue));
    }
}
