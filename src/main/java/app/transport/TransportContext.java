/*
 * Identifies where and how events are sent: a backend name, optional extra bytes and a priority,
 * with value equality. extras is compared and hashed by content rather than by reference, so two
 * contexts holding equal byte arrays are equal and share a hash.
 */
package app.transport;

import android.util.Base64;

import java.util.Arrays;

import transport.Priority;

public final class TransportContext {

    public TransportContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public final Priority priority;

    public final String backendName;

    /** Backend-specific extra bytes, may be null. */
    public final byte[] extras;

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TransportContext) {
            TransportContext that = (TransportContext) o;
            // Arrays.equals also treats two null extras as equal.
            return this.backendName.equals(that.backendName)
                    && Arrays.equals(this.extras, that.extras) && this.priority.equals(that.priority);
        }
        return false;
    }

    public final int hashCode() {
        int h =  1;
        h *= 1000003;
        h ^= this.backendName.hashCode();
        h *= 1000003;
        h ^= Arrays.hashCode(this.extras);
        h *= 1000003;
        h ^= this.priority.hashCode();
        return h;
    }

    public final String toString() {
        // NO_WRAP keeps line breaks out of the encoded extras. Null extras print as an empty string.
        String encodedExtras = (extras == null) ? "" : Base64.encodeToString(extras, Base64.NO_WRAP);
        return "TransportContext(" + backendName + ", " + this.priority + ", " + encodedExtras + ")";
    }
}
