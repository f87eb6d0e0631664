package app.locale;

import android.os.LocaleList;

/** A list of locales, kept in a wrapper around the platform's LocaleList. */
public final class LocaleListHolder {
    public final Wrapper wrapper;

    public LocaleListHolder(LocaleList localeList) {
        wrapper = new Wrapper(localeList);
    }

    public static final class Wrapper {
        public final LocaleList localeList;

        public Wrapper(LocaleList localeList) {
            this.localeList = localeList;
        }
    }
}
