/*
 * Runs AudioWriter's AAC encoder drain on a separate thread. Encoded buffers are pulled from the
 * writer's codec and written to its MediaMuxer until a buffer flagged end-of-stream arrives;
 * AudioWriter.release queues that buffer before interrupting and joining this thread. The muxer is
 * then stopped, released and cleared on the writer.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * 持續收取編碼器輸出並寫入 MediaMuxer（M4A）。
 */
public final class MuxerThread extends Thread {
    public final AudioWriter writer;

    public MuxerThread(AudioWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int trackIndex = 0;

        while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            int outputBufferIndex = writer.codec.dequeueOutputBuffer(bufferInfo, 1000);

            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat newFormat = writer.codec.getOutputFormat();
                    // The track is added and the muxer started only on the format-change signal,
                    // because the muxer accepts samples only after both.
                    trackIndex = writer.muxer.addTrack(newFormat);
                    writer.muxer.start();
                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;

                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;

                default: {
                    ByteBuffer outputBuffer = writer.codec.getOutputBuffer(outputBufferIndex);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Codec-config data is already carried by the format given to addTrack, so it
                    // is skipped unless empty.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        || bufferInfo.size == 0) {
                        writer.muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }
                    writer.codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }

            // Thread.interrupted clears the flag, so an interrupt from release skips one 100 ms
            // wait.
            if (!Thread.interrupted() && outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        writer.muxer.stop();
        writer.muxer.release();
        writer.muxer = null;
    }
}
