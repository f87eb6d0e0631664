package app.util;

public final class StringChecks {
    /** Throws IllegalArgumentException with errorMessage when value is null or empty. */
    public static String requireNotEmpty(String value, String errorMessage) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
        return value;
    }
}
