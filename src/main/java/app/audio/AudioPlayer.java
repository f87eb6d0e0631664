/*
 * Owns one MediaPlayer for a single path. prepare builds it with music attributes, attaches
 * listeners that report back through channel and prepares it synchronously; release tears it down.
 * The listeners read path after calling release, so release keeps path, and only a failed prepare
 * clears it.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.emoji2.text.BridgeChannel;

import app.events.BridgeHostActivity;

import java.io.IOException;

public final class AudioPlayer {
    public String path;
    public MediaPlayer mediaPlayer;
    public BridgeChannel channel;
    public float speed;
    public float pan;
    public float volume;
    public boolean playing;
    public BridgeHostActivity host;

    public final boolean prepare() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
        mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
        String error = null;
        var builder = new AudioAttributes.Builder();
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
        mediaPlayer.setAudioAttributes(builder.build());
        try {
            // Resource URIs need the Context-based overload, which is why host is passed here;
            // any other path goes to the string overload.
            if (path.startsWith("android.resource://")) {
                Uri uri = Uri.parse(path);
                mediaPlayer.setDataSource(host, uri);
            } else {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            error = e.getLocalizedMessage();
        } catch (SecurityException e) {
            error = e.getLocalizedMessage();
        } catch (IllegalStateException e) {
            error = e.getLocalizedMessage();
        } catch (IOException e) {
            error = e.getLocalizedMessage();
        }
        // A message from any of the four caught exceptions lands here, so the half-built player is
        // freed and path is cleared before failure is reported.
        if (error != null) {
            release();
            path = null;
            return false;
        } else
            return true;
    }

    public final void release() {
        if (mediaPlayer != null) {
            // The player is stopped, reset and released in that order, and playing is cleared even
            // when no player exists. A player that never got prepared refuses stop, and is reset
            // and released all the same.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignore) {
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
    }
}
