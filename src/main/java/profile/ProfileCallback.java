package profile;

/**
 * Hears the results of a profile install.
 */
public interface ProfileCallback {
    void onResultReceived(int code, Object data);

    void onDiagnosticProfileCompressed();
}
