package androidx.fragment.app;

/** String helpers. */
public final class Strings {
    /** first followed by second. */
    public static String concat(String first, String second) {
        return first + second;
    }
}
