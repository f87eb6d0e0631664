package destination;

import java.util.Collections;
import java.util.Set;

import app.transport.Destination;
import encoding.Encoding;

/**
 * A destination on the event backend, named by two values that prepareEvent packs into the
 * transport context's extras.
 */
public final class BackendDestination implements Destination {
    public static final Set<Encoding> SUPPORTED_ENCODINGS = Collections.singleton(new Encoding("proto"));

    public final String firstValue;
    public final String secondValue;

    public BackendDestination(String firstValue, String secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
