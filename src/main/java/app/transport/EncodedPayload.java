/*
 * Pairs an Encoding with raw bytes, and equals and hashCode both combine the encoding with the
 * array's contents.
 */
package app.transport;

import java.util.Arrays;

import encoding.Encoding;

/**
 * An event's payload bytes with the encoding they are in, compared by content.
 */
public final class EncodedPayload {
    public final Encoding encoding;
    public final byte[] bytes;

    public EncodedPayload(Encoding encoding, byte[] bytes) {
        this.encoding = encoding;
        // The array is stored as given, not copied.
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedPayload)) {
            return false;
        }
        EncodedPayload that = (EncodedPayload) o;
        return encoding.equals(that.encoding) && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        // The encoding's hash times 1000003, XORed with the contents' hash.
        return (encoding.hashCode() ^ 1000003) * 1000003 ^ Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Bytes are left out of the text.
        return "EncodedPayload{encoding=" + encoding + ", bytes=[...]}";
    }
}
