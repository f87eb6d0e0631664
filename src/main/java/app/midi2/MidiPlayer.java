/*
 * Plays a file's tracks against a tick clock. A Timer runs DelayedTask(0, player) every period
 * milliseconds, which calls advance under lock: the period becomes ticks at the current tempo,
 * every track is read for those ticks, and their bytes go to sink. The tracks' meta events set the
 * tempo (setTempo) and add time-signature markers (setTimeSignature), from which
 * SeekingEventHandler builds its click track (nextMarker, buildChunks).
 */
package app.midi2;

import androidx.emoji2.text.StateHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Consumer;

public final class MidiPlayer {
    public final Object lock = new Object();
    /** One MidiEventFilter per track. */
    public final ChunkedOutput tracks = new ChunkedOutput(this);
    /** Time-signature markers in tick order. */
    public final ArrayList markers = new ArrayList();
    public final StateHolder controllerState = new StateHolder();
    /** Ticks per quarter note, and milliseconds between two advances. */
    public final int division;
    public final int period;
    /** Microseconds per quarter note; 500000 is MIDI's default of 120 beats a minute. */
    public int tempo = 500000;
    /** Receives the bytes of each step that produced any. */
    public Consumer sink;
    /** Ticks from the event being handled to the end of the current step. */
    public int position;
    public boolean seeking;
    public int mutedChannels;
    public int transpose;
    /** The tick at the end of the current step. */
    public int tickPosition;
    public int eventPosition;
    public int seekOffset;
    private long remainder;

    public MidiPlayer(int division, int period) {
        this.division = division;
        this.period = period;
    }

    public static void advance(MidiPlayer player) {
        // One period in microseconds times ticks per quarter note, over microseconds per quarter
        // note. The remainder carries over, so 10 ms steps at 480 ticks and 120 bpm give 9 or 10
        // ticks and 96 ticks in ten steps.
        long units = player.remainder + player.period * 1000L * player.division;
        int ticks = (int) (units / player.tempo);
        player.remainder = units % player.tempo;
        if (ticks == 0) {
            return;
        }
        player.tickPosition += ticks;
        byte[] bytes = player.tracks.readTracks(ticks);
        if (bytes != null && player.sink != null) {
            player.sink.accept(bytes);
        }
    }

    /**
     * Adds a marker for a time signature of nn over 2 to the power dd: bars of nn beats, a beat
     * being a quarter note's ticks times 4 >> dd. cc, the MIDI clocks per metronome click, is not
     * kept. The event lies position ticks before the end of the step.
     */
    public void setTimeSignature(int nn, int dd, int cc) {
        Marker marker = new Marker();
        marker.tick = this.tickPosition - this.position;
        marker.rowCount = nn;
        marker.stride = this.division * 4 >> dd;
        this.markers.add(marker);
        this.markers.sort(Comparator.comparingInt(new TickExtractor()));
    }

    /** Sets the tempo in microseconds per quarter note. */
    public static void setTempo(MidiPlayer player, int tempo) {
        player.tempo = tempo;
    }

    public int markerCount() {
        return this.markers.size();
    }

    /** Takes the first marker off the list. */
    public Marker nextMarker() {
        return (Marker) this.markers.remove(0);
    }

    /**
     * A click track for DataEventHandler: count events of type 126 stride ticks apart, the first
     * start ticks in, then an end event one stride after the last. The data byte picks the entry of
     * pendingData: 0 for the bar's first click, 1 for the others.
     */
    public static ArrayList buildChunks(int start, int stride, int count) {
        ArrayList events = new ArrayList();
        for (int n = 0; n < count; n++) {
            events.add(new RawEvent(new byte[]{(byte) (n == 0 ? 0 : 1)}, n == 0 ? start : stride, 126));
        }
        events.add(new RawEvent(new byte[0], stride, 47));
        return events;
    }
}
