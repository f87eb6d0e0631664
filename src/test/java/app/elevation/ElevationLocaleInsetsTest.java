/*
 * Robolectric tests for three small helpers. ElevationOverlayConfig reads overlay attributes and
 * density from a context. ConfigurationLocales stores a locale list from a LocaleListHolder on a
 * Configuration and reads it back. InsetsHelper writes insets into a WindowInsets builder and sets
 * or clears the light status bar appearance on a window's insets controller. Each test builds its
 * own objects, so the tests share no state.
 */
package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.LocaleList;
import android.view.ContextThemeWrapper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.events.InsetsHelper;
import app.locale.ConfigurationLocales;
import app.locale.LocaleListHolder;
import jp.co.roland.boss_dual_cube_bass_lx_editor.R;

@RunWith(RobolectricTestRunner.class)
public class ElevationLocaleInsetsTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void overlayConfigWithoutThemeValuesTakesDefaults() {
        // The bare application context has none of the overlay attributes, so every field falls
        // back to false or zero. Only density comes from the display, and the xhdpi qualifier
        // makes it 2.0.
        ElevationOverlayConfig config = new ElevationOverlayConfig(RuntimeEnvironment.getApplication());
        assertFalse(config.elevationOverlayEnabled);
        assertEquals(0, config.overlayColor);
        assertEquals(0, config.accentColor);
        assertEquals(0, config.surfaceColor);
        assertEquals(2.0F, config.density, 0.0F);
    }

    @Test
    public void overlayConfigReadsTheThemeValues() {
        // Wrapping the application context in the overlay style is what supplies the attribute
        // values. The expected colors are simply what that style is asserted to hold.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.ThemeOverlay_ElevationOverlay);
        ElevationOverlayConfig config = new ElevationOverlayConfig(themed);
        assertTrue(config.elevationOverlayEnabled);
        assertEquals(0xFF102030, config.overlayColor);
        assertEquals(Color.WHITE, config.accentColor);
        assertEquals(0xFFFAFAFA, config.surfaceColor);
    }

    @Test
    public void configurationTakesTheHeldLocales() {
        Configuration configuration = new Configuration();
        ConfigurationLocales.setLocales(configuration,
                new LocaleListHolder(LocaleList.forLanguageTags("de-DE,fr")));
        // Both sides come from the same tag string, so equality also checks that the order de-DE
        // then fr is kept.
        assertEquals(LocaleList.forLanguageTags("de-DE,fr"), ConfigurationLocales.getLocales(configuration));
    }

    @Test
    public void insetsHelperSetsInsetsAndLightBars() {
        WindowInsets.Builder builder = new WindowInsets.Builder();
        // The type mask 1 goes through unchanged, and reading back with the same mask shows the
        // top inset landed under it.
        InsetsHelper.setInsets(builder, 1, Insets.of(0, 24, 0, 0));
        assertEquals(24, builder.build().getInsets(1).top);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // Nothing else is set on this fresh activity's controller, so setting shows exactly the
        // light status bar flag and clearing returns the appearance to zero.
        InsetsHelper.setLightStatusBars(controller);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, controller.getSystemBarsAppearance());
        InsetsHelper.clearLightStatusBars(controller);
        assertEquals(0, controller.getSystemBarsAppearance());
    }
}
