/*
 * Plain JUnit tests of MidiPlayer's timing loop. DelayedTask and MidiPlayer.advance move the tick
 * position by tempo-scaled steps, read every track for the same span and pass the joined bytes to
 * the sink. Tempo and time signature meta events update the player, and a time signature also adds
 * a marker. SeekingEventHandler turns the next marker into a click track. The ev and bytes helpers
 * are shared with EventHandlersTest.
 */
package app.midi2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MidiPlayerTest {
    /**
     * Values are cut to bytes, so 0x90 is stored as -112. These tests use type -1 for channel
     * messages and the standard meta types 81 (tempo), 88 (time signature) and 47 (end of track).
     */
    static RawEvent ev(int delta, int type, int... values) {
        byte[] data = new byte[values.length];
        for (int n = 0; n < values.length; n++) {
            data[n] = (byte) values[n];
        }
        return new RawEvent(data, delta, type);
    }

    static byte[] bytes(int... values) {
        return ev(0, 0, values).data;
    }

    // 480 ticks per quarter note, 10 ms steps: 9.6 ticks a step at 120 bpm.
    final MidiPlayer player = new MidiPlayer(480, 10);
    final List<Object> sent = new ArrayList<>();

    /**
     * Each track is a MidiEventFilter on the shared player, added to player.tracks so that advance
     * reads it.
     */
    MidiEventFilter track(RawEvent... events) {
        MidiEventFilter track = new MidiEventFilter(player);
        track.events.addAll(List.of(events));
        player.tracks.add(track);
        return track;
    }

    @Test
    public void timerTaskReadsTracksTogetherForTheSameTicks() {
        player.sink = sent::add;
        track(ev(0, -1, 0x90, 60, 100), ev(20, -1, 0x80, 60, 0));
        track(ev(5, -1, 0x91, 64, 90));
        DelayedTask task = new DelayedTask(0, player);

        task.run();
        // The position is the floor of the running total: 9.6, 19.2 and 28.8 give 9, 19 and 28.
        // Notes at ticks 0 and 5 fall in the first step and go out as one array.
        assertEquals(9, player.tickPosition);
        assertEquals(1, sent.size());
        assertArrayEquals(bytes(0x90, 60, 100, 0x91, 64, 90), (byte[]) sent.get(0));

        task.run(); // ticks 9-18: the note off at tick 20 waits, and nothing is sent
        assertEquals(19, player.tickPosition);
        assertEquals(1, sent.size());

        task.run();
        assertEquals(28, player.tickPosition);
        // The note off at tick 20 falls in the third step and is sent alone.
        assertArrayEquals(bytes(0x80, 60, 0), (byte[]) sent.get(1));
    }

    @Test
    public void tempoAndTimeSignatureMetaEventsReachThePlayer() {
        // 0x03D090 = 250000 microseconds a quarter note; 3/8 three ticks in.
        track(ev(0, 81, 0x03, 0xD0, 0x90), ev(3, 88, 3, 3, 24));
        MidiPlayer.advance(player);
        // The tempo event at tick 0 applies during the first step. 250000 is half of the 500000 a
        // quarter note implied by 120 bpm.
        assertEquals(250000, player.tempo);
        MidiPlayer.advance(player); // twice the tempo, twice the ticks: 20 instead of 10
        assertEquals(29, player.tickPosition);

        assertEquals(1, player.markerCount());
        Marker marker = (Marker) player.markers.get(0);
        // The 3, 3 bytes mean 3/8 at tick 3. The marker gets 3 rows, and its stride of 240 ticks
        // is an eighth note at 480 ticks per quarter.
        assertEquals(3, marker.tick);
        assertEquals(3, marker.rowCount);
        assertEquals(240, marker.stride);
    }

    @Test
    public void clickTrackIsBuiltFromTheNextMarkerAndEndsWithItsTrack() {
        player.tickPosition = 3;
        player.setTimeSignature(3, 3, 24);
        SeekingEventHandler clicks = new SeekingEventHandler(player);
        clicks.pendingData.add(bytes(1));
        clicks.pendingData.add(bytes(2));
        // A tempo change keyed to the marker's tick of 3 is set up; taking the marker applies it.
        clicks.tempoChanges.put(3, 400000);

        clicks.updateSeekPosition();
        assertEquals(0, player.markerCount());
        // Taking the marker removes it from the player and applies the tempo change stored for its
        // tick.
        assertEquals(400000, player.tempo);
        assertArrayEquals(bytes(1), clicks.readChunk(1));
        // Only the first click of the bar uses block 1, and the later ones use block 2. The 480
        // ticks after it hold the two remaining eighth-note clicks, joined together.
        assertArrayEquals(bytes(2, 2), clicks.readChunk(480));
        assertNull(clicks.readChunk(239));
        // The end event, one stride after the last click, empties the track; it lies 6 ticks back.
        assertNull(clicks.readChunk(6));
        assertTrue(clicks.events.isEmpty());
        assertEquals(6, player.position);

        clicks.events.add(ev(0, 47));
        clicks.updateSeekPosition(); // no marker: the list stays
        assertEquals(1, clicks.events.size());
    }

    @Test
    public void seekOffsetMovesTheClickStartByWholeBars() {
        assertEquals(21, clickStart(2, 1, -2)); // start 9 is past 12 - 4: one bar, not two
        assertEquals(9, clickStart(2, 1, 0));
        assertEquals(1 + 24, clickStart(0, 1, 2));
    }

    /**
     * Builds a 12-tick bar from a 4-tick stride and 3 rows, then returns the delta of the
     * handler's first event. The start is row × stride + offset, so 2 × 4 + 1 = 9. The seek offset
     * then moves it by whole bars: from row 0, offset 2 gives 1 + 2 × 12 = 25.
     */
    int clickStart(int row, int offset, int seekOffset) {
        Marker marker = new Marker();
        marker.row = row;
        marker.offset = offset;
        marker.stride = 4;
        marker.rowCount = 3;
        player.markers.add(marker);
        player.seekOffset = seekOffset;
        SeekingEventHandler clicks = new SeekingEventHandler(player);
        clicks.updateSeekPosition();
        assertEquals(4, clicks.events.size());
        return ((RawEvent) clicks.events.get(0)).delta;
    }
}
