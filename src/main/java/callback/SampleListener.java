/*
 * Reports what happens to one sampler channel's player to the page, as "sampler\f<event>\f<channel>":
 * eof then stop when the sample ran to its end, stop when it was stopped, error when the track
 * refused a write.
 */
package callback;

import app.bridge.SamplerInterface;

public final class SampleListener {
    public final int channel;
    public final SamplerInterface bridge;

    public SampleListener(int channel, SamplerInterface bridge) {
        this.channel = channel;
        this.bridge = bridge;
    }

    public void onFinished(boolean eof) {
        if (eof)
            bridge.enqueue("sampler\feof\f" + channel);
        bridge.enqueue("sampler\fstop\f" + channel);
    }

    public void onError() {
        bridge.enqueue("sampler\ferror\f" + channel);
    }
}
