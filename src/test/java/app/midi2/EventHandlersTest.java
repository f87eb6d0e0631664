/*
 * Plain JUnit tests, with no Android runtime, for the handlers that feed a MidiPlayer.
 * MidiEventFilter mutes, transposes and, while seeking, stores controller state instead of sending
 * it. DataEventHandler picks pending data blocks by index and rewinds on an end event. The tests
 * also cover the marker predicates, TickExtractor and RatioHolder. Events come from
 * MidiPlayerTest's ev and bytes helpers.
 */
package app.midi2;

import static app.midi2.MidiPlayerTest.bytes;
import static app.midi2.MidiPlayerTest.ev;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class EventHandlersTest {
    final MidiPlayer player = new MidiPlayer(480, 10);
    final MidiEventFilter filter = new MidiEventFilter(player);

    /**
     * Every event used with this helper has delta 0, so reading one tick returns the bytes of all
     * queued events that get through the filter, joined together, or null when none does.
     */
    byte[] play(RawEvent... events) {
        filter.events.addAll(List.of(events));
        return filter.readChunk(1);
    }

    @Test
    public void notesAreMutedByChannelAndTransposedExceptOnChannel9() {
        player.mutedChannels = 5; // channels 0 and 2
        player.transpose = 2;
        RawEvent kept = ev(0, -1, 0x91, 60, 100);
        byte[] out = play(ev(0, -1, 0x90, 60, 100), kept, ev(0, -1, 0x92, 60, 100),
                ev(0, -1, 0x99, 36, 100), ev(0, -1, 0x81, 127, 0), ev(0, -1, 0xB0, 7, 90));
        // Channels 0 and 2 are dropped. The channel 1 note 60 goes out as 62. The channel 9 note
        // 36 keeps its value.
        assertArrayEquals(bytes(0x91, 62, 100, 0x99, 36, 100, 0x81, 127, 0, 0xB0, 7, 90), out);
        // The input event still holds 60, so transposing leaves the event's own data untouched.
        assertEquals(60, kept.data[1]);

        player.seeking = true;
        // While seeking, a note on an unmuted channel is not sent either.
        assertNull(play(ev(0, -1, 0x91, 60, 100)));
    }

    @Test
    public void seekingStoresControllerStateInsteadOfSendingIt() {
        player.seeking = true;
        byte[] out = play(ev(0, -1, 0xB0, 1, 64), ev(0, -1, 0xB0, 2, 9), ev(0, -1, 0xB0, 34, 5),
                ev(0, -1, 0xB0, 2, 70), ev(0, -1, 0xB0, 7, 100), ev(0, -1, 0xA3, 60, 64),
                ev(0, -1, 0xE3, 0, 64), ev(0, -1, 0xC0, 5));
        // Only controller 7 and the program change go out. Controllers 1, 2 and 34, the 0xA3
        // pressure and the 0xE3 pitch bend are stored instead.
        assertArrayEquals(bytes(0xB0, 7, 100, 0xC0, 5), out);
        // Stored controller values are indexed by channel and then controller number, and -1 marks
        // an unset slot.
        byte[][] controllers = (byte[][]) player.controllerState.controllersOrStream;
        assertEquals(64, controllers[0][1]);
        assertEquals(-1, controllers[0][33]); // unset fine value stays unset
        assertEquals(70, controllers[0][2]);
        assertEquals(0, controllers[0][34]); // set fine value is reset by its coarse value
        // Pressure is kept per channel and key (channel 3, key 60); pitch bend is kept per channel
        // as its two data bytes.
        assertEquals(64, ((byte[][]) player.controllerState.pressureOrFile)[3][60]);
        assertArrayEquals(bytes(0, 64), ((byte[][]) player.controllerState.pitchBendOrHeader)[3]);

        // Reset All Controllers is sent and unsets what was stored.
        assertArrayEquals(bytes(0xB0, 121, 0), play(ev(0, -1, 0xB0, 121, 0)));
        // The reset arrives on channel 0, yet it also clears channel 3's stored pitch bend.
        assertEquals(-1, controllers[0][1]);
        assertEquals(-1, ((byte[][]) player.controllerState.pitchBendOrHeader)[3][1]);
    }

    @Test
    public void dataEventIndexIsClampedIntoPendingData() {
        DataEventHandler data = new DataEventHandler();
        data.events.add(ev(0, 126, 1));
        assertNull(data.readChunk(1)); // nothing pending
        data.resetPosition();
        data.pendingData.addAll(List.of(bytes(10), bytes(11), bytes(12)));
        data.events.addAll(List.of(ev(0, 126, 5), ev(0, 126, -4), ev(0, 125, 1)));
        // The first index-1 event is read again after resetPosition. Index 1 gives 11, 5 clamps to
        // the last block, 12, and -4 clamps to the first block, 10. The type 125 event adds
        // nothing.
        assertArrayEquals(bytes(11, 12, 10), data.readChunk(1));
    }

    @Test
    public void endEventRewindsTheDataTrack() {
        DataEventHandler data = new DataEventHandler();
        data.pendingData.add(bytes(10));
        data.events.addAll(List.of(ev(0, 126, 0), ev(2, 47)));
        // The first tick gives block 10. The next read reaches the end event two ticks in and
        // returns null. The third read plays block 10 again.
        assertArrayEquals(bytes(10), data.readChunk(1));
        assertNull(data.readChunk(1));
        assertArrayEquals(bytes(10), data.readChunk(1));
        assertEquals(1, data.eventIndex);
    }

    @Test
    public void markerPredicatesAndRatio() {
        Marker marker = new Marker();
        marker.tick = 100;
        marker.eventCount = 7;
        player.tickPosition = 100;
        player.eventPosition = 99;
        assertTrue(new LimitPredicate(player, 0).test(marker));
        assertFalse(new LimitPredicate(player, 1).test(marker));
        // ThresholdPredicate mode 0 passes when the marker's tick is at most the threshold, so 100
        // passes and 99 fails. Mode 1 does the same with eventCount, so 7 passes and 6 fails.
        assertTrue(new ThresholdPredicate(100, 0).test(marker));
        assertFalse(new ThresholdPredicate(99, 0).test(marker));
        assertTrue(new ThresholdPredicate(7, 1).test(marker));
        assertFalse(new ThresholdPredicate(6, 1).test(marker));
        assertEquals(100, new TickExtractor().applyAsInt(marker));

        RatioHolder ratio = new RatioHolder();
        // With count 0 the ratio is 1.0, and count 3 of 4 gives 0.75. A total of 0 gives 1.0 and
        // also resets count to 0.
        ratio.computeRatio(4);
        assertEquals(1.0, ratio.ratio, 0);
        ratio.count = 3;
        ratio.computeRatio(4);
        assertEquals(0.75, ratio.ratio, 0);
        ratio.computeRatio(0);
        assertEquals(1.0, ratio.ratio, 0);
        assertEquals(0, ratio.count);
    }
}
