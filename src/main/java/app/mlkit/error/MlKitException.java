/*
 * Checked exception that carries an integer error code alongside its message. One constructor
 * takes both; the other wraps a cause under a fixed message and code.
 */
package app.mlkit.error;

import app.util.StringChecks;

public final class MlKitException extends Exception {
    public final int errorCode;

    public MlKitException(int errorCode, String message) {
        super(message);
        StringChecks.requireNotEmpty(message, "Provided message must not be empty.");
        this.errorCode = errorCode;
    }

    public MlKitException(Exception e) {
        super("Internal error has occurred when executing ML Kit tasks", e);
        StringChecks.requireNotEmpty("Internal error has occurred when executing ML Kit tasks", "Provided message must not be empty.");
        // Wrapped exceptions always get code 13.
        this.errorCode = 13;
    }
}
