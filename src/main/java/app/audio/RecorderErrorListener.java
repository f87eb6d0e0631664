/*
 * Stops the recorder on any recorder error and then reports to its bridge. The maximum-duration
 * and maximum-filesize codes, which the recorder sends as info, go out as a normal "recorder",
 * "stop", path message, and every other error code as "recorder", "error", path.
 */
package app.audio;

import android.media.MediaRecorder;

import app.bridge.RecorderBridge;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    public final AudioRecorder recorder;

    public RecorderErrorListener(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // The recorder is stopped before reporting, whether or not a path or channel is set.
        recorder.stop();
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (recorder.path != null && recorder.channel != null) {
                ((RecorderBridge) recorder.channel.bridge).enqueue("recorder\fstop\f" + recorder.path);
            }
        } else {
            if (recorder.path != null && recorder.channel != null) {
                ((RecorderBridge) recorder.channel.bridge).enqueue("recorder\ferror\f" + recorder.path);
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            onError(mr, what, extra);
        }
    }
}
