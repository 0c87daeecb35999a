/*
 * Applies the app-language setting to a Context. "system" leaves the device language; any other
 * stored code becomes the configuration's locale, so resources resolve in that language.
 */
package com.lorlania.calls.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Wraps a base context with the language chosen in settings. */
public final class LocaleHelper {

    private LocaleHelper() {
        // Utility class; not instantiable.
    }

    public static Context wrap(Context context) {
        String language = Prefs.language(context);
        if (Prefs.LANGUAGE_SYSTEM.equals(language)) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
