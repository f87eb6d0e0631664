package app.clock;

/**
 * The wall clock: milliseconds since the epoch.
 */
public final class WallClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
