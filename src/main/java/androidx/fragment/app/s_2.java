package androidx.fragment.app;

/** Thrown when a startup component can't be found or created. */
public final class s_2 extends RuntimeException {
    public s_2(Throwable cause) {
        super(cause);
    }
}
