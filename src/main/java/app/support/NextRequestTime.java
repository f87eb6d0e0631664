package app.support;

import app.transport.TransportContext;

/**
 * The time in milliseconds before which no request for the context may be sent.
 */
public final class NextRequestTime {
    public final long timestampMs;
    public final TransportContext transportContext;

    public NextRequestTime(long timestampMs, TransportContext transportContext) {
        this.timestampMs = timestampMs;
        this.transportContext = transportContext;
    }
}
