/*
 * Reads and writes a Configuration's locale list, unwrapping the holder's wrapped LocaleList
 * before it is set.
 */
package app.locale;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class ConfigurationLocales {
    public static LocaleList getLocales(Configuration config) {
        return config.getLocales();
    }

    public static void setLocales(Configuration config, LocaleListHolder locales) {
        config.setLocales(locales.wrapper.localeList);
    }
}
