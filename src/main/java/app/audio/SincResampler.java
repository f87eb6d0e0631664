/*
 * Converts interleaved 32-bit float PCM between two sample rates with a polyphase windowed-sinc
 * filter. The constructor reduces the rates by their gcd to an upsampling factor and an input
 * step, and builds half of a symmetric Kaiser-windowed kernel. resample then pushes input frames
 * into a 128-frame ring per channel and emits one output frame for each phase below factor. Every
 * call must use the same channel count, and a final call with null flushes the filter tail.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 產出 32-bit float 的交錯 PCM。
 */
public final class SincResampler {
    public final int factor;
    public final float ratio;
    public float[] kernel;
    public int taps;
    public int inputStep;
    public int phase;
    public float[][] history = null;
    public int historyIndex;
    public boolean firstBlock = true;
    public boolean flushed = false;

    public static int gcd(int a, int b) {
        // gcd(48000, 44100) reduces through 3900, 1200 and 300 to 300.
        return b > 0 ? gcd(b, a % b) : a;
    }

    public static double besselI0(double x) {
        final double ax = Math.abs(x);
        final double y;
        if (ax < 3.75) {
            final double t = x / 3.75;
            final double t2 = t * t;
            y = 1 + t2 * (3.5156229 + t2 * (3.0899424 + t2 * (1.2067492 +
                    t2 * (0.2659732 + t2 * (0.0360768 + t2 * 0.0045813)))));
        } else {
            final double t = 3.75 / ax;
            y = (Math.exp(ax) / Math.sqrt(ax)) * (0.39894228 + t * (0.01328592 +
            t * (0.00225319 + t * (-0.00157565 + t * (0.00916281 + 
            t * (-0.02057706 + t * (0.02635537 + t * (-0.01647633 + 
            t * 0.00392377))))))));
        }
        return y;
    }

    /**
     * @param sourceRate Source sample rate
     * @param targetRate Target output sample rate
     */
    public SincResampler(int sourceRate, final int targetRate) {
        ratio = (float)sourceRate / targetRate;
        // For 44100 to 48000 the gcd is 300, so factor is 160 and the input step below is 147;
        // equal rates give 0 and resample returns its input unchanged.
        factor = sourceRate == targetRate ? 0 : targetRate / gcd(sourceRate, targetRate); // 0 for passthrough

        if (factor > 0) {
            final double rolloff = Math.min(sourceRate, targetRate) * 0.85 / 2.0; // 0.85 x Nyquist of the lower rate
            final int firWindowSize = ratio <= 0.5 ? 32 : 64; // Quality level
            kernel = new float[16001];
            // With factor 160 and window 64 this is 10240, so there are 32 taps per side; the cap
            // keeps the half kernel within its 16001 entries.
            final int filterLength = Math.min(firWindowSize * factor / 2 * 2, 32000);
            // The cutoff is normalised to the rate factor * sourceRate, at which the zero-stuffed
            // signal is filtered.
            final double cutoff = rolloff / (sourceRate * factor) + (62.05 / (filterLength * 14.36)) / 2.0; // Kaiser window
            final double windowNorm = besselI0(6.75526);
            final double W_0 = 2.0 * Math.PI * cutoff;
            // Every coefficient is multiplied by factor to restore the gain lost by inserting
            // factor - 1 zeros between input samples; only the non-negative half is stored because
            // the kernel is symmetric.
            kernel[0] = (float)(W_0 / Math.PI * factor);
            for (int i = 1, n = filterLength / 2, m = n * n; i <= n; ++i) {
                kernel[i] = (float)(Math.sin(W_0 * i) * (besselI0(Math.sqrt(1.0 - (double) i * i / m) * 6.75526) / windowNorm) / (i * Math.PI) * factor);
            }

            // factor * sourceRate = LCM(sourceRate, targetRate)
            taps = filterLength / 2 / factor; // taps per side
            inputStep = factor * sourceRate / targetRate;

            phase = 0;
            historyIndex = 0;
        }
    }

    // Pushes one frame into the 128-frame ring history
    public void pushFrame(final ByteBuffer input, final int channelsCount) {
        // The mask wraps the index within 128 entries; a read walks back at most 2 * taps frames,
        // which is 64 or fewer for the window sizes used.
        historyIndex = (historyIndex + 1) & 0x7f;

        for (int ch = 0; ch < channelsCount; ++ch) {
            history[ch][historyIndex] = input.getFloat();
        }
    }

    /**
     * @param channelsCount Number of channels
     * @param buffer Input buffer; null flushes the remaining history
     * @return Output buffer
     */
    public byte[] resample(final int channelsCount, final byte[] buffer) {
        if (factor == 0 || flushed) {
            return buffer; // passthrough, or already flushed
        }
        final int frameSize = Float.BYTES * channelsCount;
        final byte[] expandedBuffer;
        if (buffer == null) {
            flushed = true;
            // Flushing feeds taps frames of silence so the last real samples pass through the
            // centre of the filter; flushed then makes every later call return its argument.
            expandedBuffer = new byte[taps * frameSize];
            Arrays.fill(expandedBuffer, (byte)0);
        } else {
            expandedBuffer = buffer;
        }

        int framesCount = expandedBuffer.length / frameSize;
        ByteBuffer input = ByteBuffer.wrap(expandedBuffer).order(ByteOrder.nativeOrder());

        if (firstBlock) {
            history = new float[channelsCount][256 / 2]; // 128-frame ring buffer
            // The first frame is only stored, since no output can be formed before it.
            pushFrame(input, channelsCount); // consume the first frame
            --framesCount;
        }

        // Room for about framesCount / ratio output frames, plus factor frames of slack for the
        // phase carried over.
        ByteBuffer output = ByteBuffer.allocate((factor + (int)(Math.ceil(framesCount / ratio))) * frameSize)
            .order(ByteOrder.nativeOrder());

        while (true) {
            if (phase < factor) {
                float[] interpolatedFrame = new float[channelsCount];

                for (int ch = 0; ch < channelsCount; ++ch) {
                    interpolatedFrame[ch] = 0;
                }

                int polyphaseBranch = phase;
                int historyIndex = this.historyIndex;
                // The first half walks from the newest frame backwards: with taps 32, factor 160
                // and phase 0 the indices run 5120, 4960, ..., 160.
                int tapIndex = factor * taps - polyphaseBranch;

                // interpolation mechanism
                // 第一半：係數位置 k = factor * taps - phase - factor * n
                for (int n = 0; n < taps; ++n) {
                    float tapWeight = kernel[tapIndex];
                    for (int ch = 0; ch < channelsCount; ++ch) {
		                interpolatedFrame[ch] += tapWeight * history[ch][historyIndex];
                    }
                    --historyIndex;
                    historyIndex = historyIndex & 0x7f;
                    tapIndex -= factor;
                }

                // 第二半：沿更早的歷史繼續，係數位置 k = phase + factor * n
                tapIndex = polyphaseBranch;
                for (int n = 0; n < taps; n++) {
                    float tapWeight = kernel[tapIndex];
                    for (int ch = 0; ch < channelsCount; ++ch) {
			            interpolatedFrame[ch] += tapWeight * history[ch][historyIndex];
                    }
                    --historyIndex;
                    historyIndex = historyIndex & 0x7f;
                    tapIndex += factor;
                }

                for (int ch = 0; ch < channelsCount; ++ch) {
                    output.putFloat(interpolatedFrame[ch]);
                }

                // With step 147 and factor 160, each input frame yields one or two output frames,
                // about 160 for every 147.
                phase += inputStep; // 前進到下一個輸出採樣的相位
            } else {
                if (framesCount > 0) {
                    // Once the phase reaches factor, one input frame is consumed and the phase
                    // wraps back by factor.
                    phase -= factor;
                    pushFrame(input, channelsCount); // consume the next frame
                    --framesCount;
                } else {
                    break; // 輸入已耗盡
                }
            }
        }
        output.flip();
        final byte[] outputBuffer =
            output.limit() > 0 ? Arrays.copyOfRange(output.array(), firstBlock ? taps * factor / inputStep * frameSize : 0, output.limit()) : null;
        firstBlock = false;
        return outputBuffer;
    }
}
