/*
 * Stores the chosen language and the last dialled number in a private SharedPreferences file. Each
 * getter supplies its default when the key is absent, and each setter writes through apply().
 */
package com.lorlania.calls.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value preferences owned by the app itself, holding non-secret
 * UI state.
 */
public final class Prefs {

    public static final String LANGUAGE_SYSTEM = "system";
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_ARABIC = "ar";

    /**
     * Renaming this file or either key would make previously saved values unreadable.
     */
    private static final String FILE = "lorlania_app";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LAST_NUMBER = "last_number";

    private Prefs() {
        // Utility class; not instantiable.
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context means a passed-in Activity is never kept alive by the
        // preferences object.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Returns the stored language, {@link #LANGUAGE_SYSTEM} by default. */
    public static String language(Context context) {
        // The stored string is returned as written. setLanguage does not restrict it to the three
        // LANGUAGE constants.
        return prefs(context).getString(KEY_LANGUAGE, LANGUAGE_SYSTEM);
    }

    public static void setLanguage(Context context, String language) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following language() call already sees the new value.
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static String lastNumber(Context context) {
        return prefs(context).getString(KEY_LAST_NUMBER, "");
    }

    public static void setLastNumber(Context context, String number) {
        // Null is stored as "", so values written here always read back non-null.
        prefs(context).edit().putString(KEY_LAST_NUMBER, number == null ? "" : number).apply();
    }
}
