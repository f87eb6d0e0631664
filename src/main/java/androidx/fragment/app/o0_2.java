package androidx.fragment.app;

/** String helpers. */
public final class o0_2 {
    /** a followed by b. */
    public static String f(String a, String b) {
        return a + b;
    }
}
