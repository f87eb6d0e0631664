package support;

import android.os.Trace;

public final class Tracing {
    /** Whether a system trace is being recorded, so that sections are worth marking. */
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
