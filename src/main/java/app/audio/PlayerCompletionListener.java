/*
 * When playback completes, sends the player's bridge two form-feed separated messages, first
 * "player", "eof" and the path, then "player", "stop" and the path.
 */
package app.audio;

import android.media.MediaPlayer;

import app.bridge.PlayerBridge;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer player;

    public PlayerCompletionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a channel the completion is ignored.
        if (player.channel != null) {
            String finishedPath = player.path;
            ((PlayerBridge) player.channel.bridge).enqueue("player\feof\f" + finishedPath);
            ((PlayerBridge) player.channel.bridge).enqueue("player\fstop\f" + player.path);
        }
    }
}
