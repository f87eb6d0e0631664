package theme;

import android.content.Context;
import android.util.TypedValue;

/** Colors of a context's theme attributes. */
public final class ThemeColors {
    /** The color the theme gives attr, directly or as a color resource, or defaultValue. */
    public static int getColor(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultValue;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }
}
