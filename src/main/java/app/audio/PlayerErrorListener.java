/*
 * Handles a playback error by releasing the player and then reporting "player", "error" and the
 * path to its bridge when both path and channel are set.
 */
package app.audio;

import android.media.MediaPlayer;

import app.bridge.PlayerBridge;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioPlayer player;

    public PlayerErrorListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.release();
        String errorPath = player.path;
        if (errorPath != null && player.channel != null) {
            ((PlayerBridge) player.channel.bridge).enqueue("player\ferror\f" + errorPath);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
