/*
 * Holds one MediaRecorder with its output path and report channel. stop stops, resets and releases
 * the recorder and drops the reference, but leaves recording, path and startTime unchanged.
 */
package app.audio;

import android.media.MediaRecorder;

import androidx.emoji2.text.BridgeChannel;

public final class AudioRecorder {
    public BridgeChannel channel;
    public MediaRecorder mediaRecorder;
    public String path;
    public boolean recording;
    public long startTime;

    public final void stop() {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
