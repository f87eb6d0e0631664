/*
 * Refills an AudioTrack on each periodic position callback from an AudioPlayer, whose fields hold
 * the shared playback state. Each call first decides whether to restart from startPosition, jump
 * back to loopStart near the window's end, or simply continue. It then reads decoded bytes into
 * player.buffer, ramps the gain toward a target built from volume, fade-in and fade-out, updates
 * position and per-channel statistics, pads with silence and writes the whole buffer to the track.
 */
package app.audio;

import android.media.AudioTrack;

import java.util.Arrays;

import playback.AudioPlayer;

/**
 * 負責在播放位置通知時補餵音訊資料，並平滑音量。
 */
public final class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    public final AudioPlayer player;

    public PlaybackListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {}

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        byte[] buffer = player.buffer;
        if (buffer == null) {
            return;
        }

        int bufferSize = player.minBufferSize;
        int writeOffset = 0;
        int n;

        player.snapVolume = false;

        fill:
        {
            int srcLen;
            int fadeOutLen;
            if (player.restartPending) {
                player.restartPending = false;
                if (player.playing) {
                    // 先讀入至多半個緩衝並淡出，再從起點重新播放
                    writeOffset = player.read(buffer, 0, bufferSize / 2 & ~1);
                    if (writeOffset <= 0) {
                        player.finish(true);
                        writeOffset = 0;
                        break fill;
                    }
                    if (player.stopping) {
                        break fill;
                    }
                    // The old material fades from full to silent and the part read after the seek
                    // fades back in, so the switch is a sequential fade rather than an overlap.
                    player.applyGain(buffer, 0, writeOffset, 1.0f, 0.0f);
                    srcLen = bufferSize - writeOffset;
                    fadeOutLen = writeOffset;
                } else {
                    if (player.startPosition == 0.0f) {
                        player.snapVolume = true;
                    }
                    writeOffset = 0;
                    srcLen = bufferSize;
                    fadeOutLen = 0;
                }

                player.playing = true;
                player.stopping = false;
                player.framesPlayed = 0;
                player.fadeOutStartFrame = 0;
                // Counters are reset before seeking so that fade-in timing starts from the restart
                // point.
                player.seek(player.startPosition);
            } else if (!(player.crossfadeTime > 0.0f)
                || !player.playing
                || player.stopping
                || !(player.position >= player.duration - player.end - player.crossfadeTime)) {
                // Reached when no crossfade is set, playback is idle or stopping, or position is
                // still more than crossfadeTime before the window's end; the whole buffer is then
                // filled from the source.
                srcLen = bufferSize;
                fadeOutLen = 0;
            } else {
                // 接近結尾：淡出目前片段並跳回循環起點
                writeOffset = player.read(buffer, 0, bufferSize / 2 & ~1);
                if (writeOffset <= 0) {
                    player.finish(true);
                    writeOffset = 0;
                    break fill;
                }
                // Zero loops left ends playback after the tail read; a positive count is
                // decremented per loop, and a negative count is never decremented, so it keeps
                // looping.
                if (player.loopsRemaining == 0) {
                    player.finish(true);
                    break fill;
                }
                player.applyGain(buffer, 0, writeOffset, 1.0f, 0.0f);
                srcLen = bufferSize - writeOffset;
                if (player.loopsRemaining > 0) {
                    player.loopsRemaining--;
                }
                player.seek(player.loopStart);
                fadeOutLen = writeOffset;
            }

            if (player.playing && !player.stopping) {
                n = player.read(buffer, writeOffset, srcLen);
                if (n > 0) {
                    if (fadeOutLen > 0) {
                        player.applyGain(buffer, writeOffset, n, 0.0f, 1.0f); // fadeIn 用來過場
                    }
                    // The read started at fadeOutLen, so the valid length is the faded tail plus
                    // n.
                    writeOffset = n + fadeOutLen;
                } else {
                    player.finish(true);
                    // At end of input only the faded tail, if any, is kept.
                    writeOffset = fadeOutLen;
                }
            } else {
                writeOffset = fadeOutLen;
            }
        }

        n = writeOffset / player.frameSize;
        player.framesPlayed += n;
        float previousGain = player.currentGain;
        float targetGain;
        if (!player.playing || player.stopping) {
            targetGain = 0.0f;
        } else {
            float fadeVolume = player.volume;
            float sampleRate = player.sampleRate;
            // Fade-in length in frames: fadeInTime 0.5 at sampleRate 44100 gives 22050, so at
            // framesPlayed 11025 the volume is halved.
            float fadeInFrames = player.fadeInTime * sampleRate;
            if (player.fadeOutStartFrame <= 0) {
                if (fadeInFrames > 0.0f && player.framesPlayed < fadeInFrames) {
                    fadeVolume *= player.framesPlayed / fadeInFrames;
                } else if (player.snapVolume) {
                    if (fadeVolume <= 0.0f) {
                        player.currentGain = 0.0f;
                    } else if (fadeVolume >= 1.0f) {
                        player.currentGain = 1.0f;
                    } else {
                        player.currentGain = (float) Math.pow(fadeVolume, 1.75);
                    }
                    // The ramp below starts from the snapped gain.
                    previousGain = player.currentGain;
                }
            } else {
                // A fast fade or a fadeOutTime of zero uses 0.005, which at 44100 is about 220
                // frames.
                float fadeOutFrames = player.fastFadeOut || player.fadeOutTime == 0.0f ? 0.005f : player.fadeOutTime;
                fadeOutFrames *= sampleRate;
                float fadeOutEnd = player.fadeOutStartFrame + fadeOutFrames;
                // Linear ramp from the configured volume down to zero over fadeOutFrames after
                // fadeOutStartFrame.
                fadeVolume = fadeVolume * ((fadeOutEnd - player.framesPlayed) / fadeOutFrames);
                if (fadeInFrames > 0.0f && player.fadeOutStartFrame < fadeInFrames) {
                    // If fade-out began during the fade-in, it starts from the level the fade-in
                    // had reached.
                    fadeVolume *= player.fadeOutStartFrame / fadeInFrames;
                }
                if (player.framesPlayed >= fadeOutEnd) {
                    player.finish(false);
                }
            }

            if (fadeVolume <= 0.0f) {
                targetGain = 0.0f;
            } else if (fadeVolume >= 1.0f) {
                targetGain = 1.0f;
            } else {
                // A 1.75 power curve: volume 0.5 gives a target gain of about 0.30.
                targetGain = (float) Math.pow(fadeVolume, 1.75);
            }
        }

        // applyGain ramps from the previous callback's gain to the target across the written
        // bytes, and its result is kept as the start of the next ramp.
        player.currentGain = player.applyGain(buffer, 0, writeOffset, previousGain, targetGain);
        // n counts frames, so dividing by sampleRate advances position in seconds.
        player.position += (float) n / player.sampleRate;

        // 以環形槽位累計每聲道的幀數與數值
        AudioLevelBuffer levels = player.levels;
        int bufferFrames = bufferSize / player.frameSize;
        float[] squareSums = levels.squareSums;
        int[] frameTotals = levels.frameTotals;
        int[] frameCounts = levels.frameCounts;
        int slotCount = levels.slotCount;
        for (int ch = 0; ch < 2; ch++) {
            // Slots are laid out channel by channel, slotCount per channel; the current slot of
            // both channels records this buffer's frame count.
            frameCounts[slotCount * ch + levels.slotIndex] = bufferFrames;
        }
        if (++levels.slotIndex >= slotCount) {
            levels.slotIndex = 0;
        }
        // After advancing, the slot now selected is added into the running totals and cleared for
        // reuse; once status has read the levels (consumed), the totals are zeroed first.
        for (int ch = 0; ch < 2; ch++) {
            if (levels.consumed) {
                frameTotals[ch] = 0;
                squareSums[ch] = 0.0f;
            }
            int slot = slotCount * ch + levels.slotIndex;
            frameTotals[ch] = frameTotals[ch] + frameCounts[slot];
            float[] values = levels.values;
            squareSums[ch] = squareSums[ch] + values[slot];
            frameCounts[slot] = 0;
            values[slot] = 0.0f;
        }
        levels.consumed = false;

        // Bytes past writeOffset are zeroed so a short or empty read plays as silence, since the
        // full buffer is always written.
        Arrays.fill(player.buffer, writeOffset, player.minBufferSize, (byte) 0);

        // A negative return from AudioTrack.write indicates an error.
        if (track.write(player.buffer, 0, player.minBufferSize) < 0) {
            player.onWriteError();
        }
    }
}
