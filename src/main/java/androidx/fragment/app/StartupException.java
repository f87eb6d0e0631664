package androidx.fragment.app;

/** Thrown when a startup component can't be found or created. */
public final class StartupException extends RuntimeException {
    public StartupException(Throwable cause) {
        super(cause);
    }
}
