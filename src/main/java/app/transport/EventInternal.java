/*
 * Holds one event as an immutable value: transport name, optional code, encoded payload, wall and
 * uptime timestamps, and string metadata. getMetadata and getMetadataInt read the metadata, and
 * toBuilder copies the event into a mutable EventBuilder so it can be changed. equals, hashCode
 * and toString cover all six fields. transportName, encodedPayload and autoMetadata must be
 * non-null, because equals and hashCode call methods on them.
 */
package app.transport;

import java.util.HashMap;
import java.util.Map;

import events.EventBuilder;

/**
 * Represents internal events to be transported.
 */
public final class EventInternal {

    public EventInternal(String transportName, Integer code, EncodedPayload encodedPayload, long eventMillis, long uptimeMillis, HashMap autoMetadata) {

        this.transportName = transportName;
        this.code = code;
        this.encodedPayload = encodedPayload;
        this.eventMillis = eventMillis;
        this.uptimeMillis = uptimeMillis;
        this.autoMetadata = autoMetadata;
    }

    public final String transportName;

    /** The event code, may be null. */
    public final Integer code;

    public final EncodedPayload encodedPayload;

    public final long eventMillis;

    public final long uptimeMillis;

    public final Map autoMetadata;

    /** Returns the metadata value for the key, or an empty string if absent. */
    public final String getMetadata(String key) {
        // The value is cast to String, so every entry in autoMetadata must hold a String or a
        // ClassCastException follows.
        String value = (String) autoMetadata.get(key);
        return value == null ? "" : value;
    }

    public final int getMetadataInt(String key) {
        String value = (String) autoMetadata.get(key);
        // A missing key gives 0 and "12" gives 12. A value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        return value == null ? 0 : Integer.valueOf(value);
    }

    /** Returns a builder filled with this event's values. */
    public final EventBuilder toBuilder() {
        EventBuilder builder = new EventBuilder();
        // Null required fields fail here with a named message rather than reaching the builder.
        if (transportName == null) {
            throw new NullPointerException("Null transportName");
        }
        builder.transportName = transportName;
        builder.code = code;
        if (encodedPayload == null) {
            throw new NullPointerException("Null encodedPayload");
        }
        builder.encodedPayload = encodedPayload;
        builder.eventMillis = eventMillis;
        builder.uptimeMillis = uptimeMillis;
        // Copies the metadata so later changes through the builder never alter this event's map.
        builder.autoMetadata = new HashMap<>(autoMetadata);
        return builder;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventInternal) {
            EventInternal that = (EventInternal) o;
            // code is compared null-safely because it is the only field allowed to be null.
            return this.transportName.equals(that.transportName)
                    && (this.code == null ? that.code == null : this.code.equals(that.code))
                    && this.encodedPayload.equals(that.encodedPayload)
                    && this.eventMillis == that.eventMillis
                    && this.uptimeMillis == that.uptimeMillis
                    && this.autoMetadata.equals(that.autoMetadata);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h =  1;
        // Each step multiplies by 1000003 and then XORs in the next field, so the field order
        // changes the result.
        h *= 1000003;
        h ^= this.transportName.hashCode();
        h *= 1000003;
        h ^= (this.code == null) ? 0 : this.code.hashCode();
        h *= 1000003;
        h ^= this.encodedPayload.hashCode();
        h *= 1000003;
        // Folds the high 32 bits into the low 32. The compound assignment then keeps only the low
        // 32 bits of the long.
        h ^= (this.eventMillis >>> 32) ^ this.eventMillis;
        h *= 1000003;
        h ^= (this.uptimeMillis >>> 32) ^ this.uptimeMillis;
        h *= 1000003;
        h ^= this.autoMetadata.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "EventInternal{"
                + "transportName=" + this.transportName + ", "
                + "code=" + this.code + ", "
                + "encodedPayload=" + this.encodedPayload + ", "
                + "eventMillis=" + this.eventMillis + ", "
                + "uptimeMillis=" + this.uptimeMillis + ", "
                + "autoMetadata=" + this.autoMetadata
                + "}";
    }
}
