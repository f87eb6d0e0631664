package persistence;

import encoding.Encoding;

public final class StoreConstants {
    /** The encoding of stored payloads. */
    public static final Encoding ENCODING = new Encoding("proto");
}
