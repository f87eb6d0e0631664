/*
 * One sampler channel: the decoded file, its streaming AudioTrack and the playback state that
 * SamplerInterface sets from the page and PlaybackListener advances on the render thread. Times
 * are in seconds from the start of the file; the window runs from loopStart to duration - end.
 * play, stop and the seeks only raise flags or move the decoder; the period callback does the rest.
 */
package playback;

import android.media.AudioTrack;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.audio.AudioDecoder;
import app.audio.AudioLevelBuffer;
import callback.SampleListener;

public final class AudioPlayer {
    public SampleListener listener;
    public AudioDecoder decoder;
    public Object codec;
    public int trackIndex;
    public String file;
    public float duration;
    public float position;
    public long sampleTime;
    public int offset;
    public float loopStart;
    public float end;
    /** Where the next restart seeks to. */
    public float startPosition;
    public boolean stopping;
    public boolean playing;
    public boolean paused;
    public int framesPlayed;
    public boolean inputEnded;
    public boolean outputEnded;
    public float volume;
    public float speed;
    public float pitch;
    public float fadeInTime;
    public float fadeOutTime;
    public float currentGain;
    public AudioTrack track;
    public HandlerThread renderThread;
    /** Bytes written to the track on each period. */
    public int minBufferSize;
    public byte[] buffer;
    public int sampleRate;
    public int channels;
    public int frameSize;
    public AudioLevelBuffer levels;
    public int repeat;
    /** Loops still to play; -1 loops forever. */
    public int loopsRemaining;
    public boolean snapVolume;
    public boolean restartPending;
    /** How long before the window's end the tail is faded out and playback jumps to loopStart. */
    public float crossfadeTime;
    public boolean fastFadeOut;
    /** The frame at which a fade-out began, or 0 when none is running. */
    public int fadeOutStartFrame;
    /** Decoded PCM not yet handed to the track, from pendingOffset on. */
    public byte[] pending;
    public int pendingOffset;

    /** Stops the render thread, then frees the track and the decoder; reports stop if playing. */
    public void reset() {
        boolean wasPlaying = playing;
        if (renderThread != null) {
            renderThread.quit();
            try {
                renderThread.join();
            } catch (InterruptedException ignore) {
            }
            renderThread = null;
        }
        if (track != null) {
            track.release();
            track = null;
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        buffer = null;
        file = null;
        pending = null;
        duration = position = startPosition = 0;
        playing = stopping = paused = restartPending = fastFadeOut = false;
        framesPlayed = fadeOutStartFrame = 0;
        levels.reset();
        if (wasPlaying && listener != null)
            listener.onFinished(false);
    }

    /** Readies a freshly opened file: idle at the window's start, with the window kept inside it. */
    public void prepare() {
        loopStart = Math.min(loopStart, duration);
        if (duration - end < loopStart)
            end = duration - loopStart;
        position = startPosition = loopStart;
        framesPlayed = fadeOutStartFrame = 0;
        currentGain = 0;
        loopsRemaining = repeat;
        playing = stopping = paused = restartPending = fastFadeOut = snapVolume = false;
        pending = null;
    }

    /** Resumes after a pause, or has the next period start the window from startPosition. */
    public void play() {
        if (track == null)
            return;
        if (paused) {
            paused = false;
            stopping = false;
            return;
        }
        if (startPosition < loopStart || startPosition >= duration - end)
            startPosition = loopStart;
        // One period: the position moves a period at a time, so it can't step over the point
        // where the tail is faded out and playback jumps back to loopStart.
        crossfadeTime = (float) minBufferSize / frameSize / sampleRate;
        loopsRemaining = repeat;
        restartPending = true;
    }

    /** Fades out (quickly when immediate) while playing; a paused player stops at once. */
    public void stop(boolean immediate) {
        if (playing && !paused) {
            if (fadeOutStartFrame <= 0)
                fadeOutStartFrame = Math.max(1, framesPlayed);
            fastFadeOut = fastFadeOut || immediate;
        } else if (playing) {
            finish(false);
        } else {
            restartPending = false;
        }
    }

    public void seekTo(float seconds) {
        seek(seconds);
        startPosition = seconds;
    }

    /** Moves the window's start; a position left outside the window moves to the new start. */
    public void setStart(float seconds) {
        if (seconds < 0 || seconds > duration - end)
            return;
        loopStart = seconds;
        if (position < loopStart || position > duration - end) {
            if (playing) {
                startPosition = loopStart;
                restartPending = true;
            } else {
                seekTo(loopStart);
            }
        }
    }

    /** Copies whole frames of 16-bit native-order PCM into buf; 0 or less at the end of input. */
    public int read(byte[] buf, int off, int len) {
        if (decoder == null)
            return -1;
        len -= len % frameSize;
        int done = 0;
        while (done < len) {
            if (pending == null || pendingOffset >= pending.length) {
                pending = decoder.readPcm16();
                pendingOffset = 0;
                if (pending == null)
                    break;
            }
            int n = Math.min(len - done, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, buf, off + done, n);
            pendingOffset += n;
            done += n;
        }
        return done > 0 ? done : -1;
    }

    public void seek(float seconds) {
        if (decoder != null)
            decoder.seek(seconds);
        position = seconds;
        pending = null;
    }

    /**
     * Scales the samples by a gain ramped linearly per frame from `from` to `to`, and adds each
     * channel's squared output into the current level slot (a mono file feeds both level
     * channels). The last call of a period covers the whole output from offset 0, so a call at
     * offset 0 starts the slot's sums afresh.
     */
    public float applyGain(byte[] buf, int off, int len, float from, float to) {
        ByteBuffer samples = ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder());
        int frames = len / frameSize;
        int slot = levels.slotIndex;
        if (off == 0)
            levels.values[slot] = levels.values[levels.slotCount + slot] = 0;
        for (int f = 0; f < frames; f++) {
            float gain = from + (to - from) * (f + 1) / frames;
            for (int c = 0; c < channels; c++) {
                int at = off + f * frameSize + 2 * c;
                float value = Math.max(-32768f, Math.min(32767f, samples.getShort(at) * gain));
                samples.putShort(at, (short) value);
                if (c < 2)
                    levels.values[levels.slotCount * c + slot] += value * value;
                if (channels == 1)
                    levels.values[levels.slotCount + slot] += value * value;
            }
        }
        return to;
    }

    /** Ends playback, at the end of the sample when eof, and reports it. */
    public void finish(boolean eof) {
        playing = stopping = paused = fastFadeOut = restartPending = false;
        fadeOutStartFrame = 0;
        startPosition = loopStart;
        if (listener != null)
            listener.onFinished(eof);
    }

    /** The track refused a write: playback ends and the error is reported. */
    public void onWriteError() {
        playing = stopping = paused = fastFadeOut = restartPending = false;
        fadeOutStartFrame = 0;
        if (listener != null)
            listener.onError();
    }
}
