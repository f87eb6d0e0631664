package transport;

/**
 * How urgently a transport context's events are uploaded; the scheduler config has one entry each.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
