/*
 * Whole-file audio edits for BridgeWorker. reverse decodes the input to float frames, writes them
 * back in reverse order in the input's own format, and reports whether every step succeeded.
 */
package app.media;

import android.media.MediaFormat;

import app.audio.AudioDecoder;
import app.audio.AudioWriter;

import java.io.ByteArrayOutputStream;

public final class AudioFileConverter {

    public static boolean reverse(String inpath, String outpath) {
        AudioDecoder decoder = new AudioDecoder();
        if (!decoder.open(inpath))
            return false;
        byte[] data;
        MediaFormat format;
        try {
            format = decoder.getFormat();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] chunk; (chunk = decoder.readFloat()) != null; )
                all.write(chunk, 0, chunk.length);
            data = all.toByteArray();
        } finally {
            decoder.release();
        }
        int frameSize = 4 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int frames = data.length / frameSize;
        byte[] reversed = new byte[frames * frameSize];
        for (int f = 0; f < frames; f++)
            System.arraycopy(data, f * frameSize, reversed, (frames - 1 - f) * frameSize, frameSize);
        AudioWriter writer = new AudioWriter();
        if (!writer.start(outpath, format))
            return false;
        boolean written = writer.write(reversed);
        writer.release();
        return written;
    }
}
