/*
 * An entry of a MidiPlayer's time map, kept in tick order. From tick on, a bar has rowCount beats
 * of stride ticks; a click track built from it starts at beat row plus offset ticks. eventCount is
 * the count that ThresholdPredicate's mode 1 compares.
 */
package app.midi2;

public final class Marker {
    public int tick;
    public int eventCount;
    public int rowCount;
    public int row;
    public int stride;
    public int offset;
}
