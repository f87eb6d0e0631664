/*
 * Reads the elevation-overlay switch, three overlay colors and the display density from a
 * Context's theme and resources once, at construction, into final fields.
 */
package app.elevation;

import android.content.Context;

import jp.co.roland.boss_dual_cube_bass_lx_editor.R;

import theme.ThemeAttributes;
import theme.ThemeColors;

public final class ElevationOverlayConfig {

    public final boolean elevationOverlayEnabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    /**
     * Math.round(5.1000000000000005) returns the long 5, which the cast narrows to the int 5.
     */
    public static final int defaultElevation = (int) Math.round(5.1000000000000005);

    public ElevationOverlayConfig(Context context) {
        this.elevationOverlayEnabled =
                ThemeAttributes.getBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = ThemeColors.getColor(
                context, R.attr.elevationOverlayColor, 0);
        this.accentColor = ThemeColors.getColor(
                context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = ThemeColors.getColor(
                context, R.attr.colorSurface, 0);
        // DisplayMetrics.density is the scale factor from dp to pixels, e.g. 2.0 on a screen at
        // twice the baseline density.
        density = context.getResources().getDisplayMetrics().density;
    }
}
