package events;

import java.util.Map;

import app.transport.EncodedPayload;

/**
 * Mutable copy of an event's values, filled by EventInternal.toBuilder.
 */
public final class EventBuilder {
    public String transportName;
    public Integer code;
    public EncodedPayload encodedPayload;
    public long eventMillis;
    public long uptimeMillis;
    public Map autoMetadata;
}
