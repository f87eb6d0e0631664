package app.upload;

/**
 * What an upload result is settled with: the scheduler (a StateHolder), the event store and the clock.
 */
public final class Uploader {
    public Object scheduler;
    public Object eventStore;
    public Object clock;
}
