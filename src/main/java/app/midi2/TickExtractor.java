/*
 * Returns a marker's tick as the int result of applyAsInt.
 */
package app.midi2;

import java.util.function.ToIntFunction;

public final class TickExtractor implements ToIntFunction {
    @Override
    public final int applyAsInt(Object marker) {
        return ((Marker) marker).tick;
    }
}
