/*
 * Persists one SipConfig and an enabled flag in a single private SharedPreferences file. load
 * reads every account field, and save writes them all in one edit. Writes use apply, so disk
 * writes happen asynchronously, but later reads through the same preferences see the new values at
 * once.
 */
package com.lorlania.calls.sip;

import android.content.Context;
import android.content.SharedPreferences;

/** Native SIP account store backed by private shared preferences. */
public final class SipConfigStore {
    private static final String FILE = "lorlania_sip";
    private static final String KEY_SERVER = "server";
    private static final String KEY_EXTENSION = "extension";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_TRANSPORT = "transport";
    private static final String KEY_ENABLED = "enabled";

    private final SharedPreferences prefs;

    public SipConfigStore(Context context) {
        // Keeping only the application context means the store does not hold the passed context
        // alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public SipConfig load() {
        SipConfig config = new SipConfig();
        config.serverAddress = prefs.getString(KEY_SERVER, "");
        config.extension = prefs.getString(KEY_EXTENSION, "");
        config.password = prefs.getString(KEY_PASSWORD, "");
        config.displayName = prefs.getString(KEY_DISPLAY_NAME, "");
        config.transport = prefs.getString(KEY_TRANSPORT, "udp");
        return config;
    }

    /**
     * save does not validate, so an incomplete config can be stored, and it leaves the enabled
     * flag unchanged.
     */
    public void save(SipConfig config) {
        prefs.edit()
            .putString(KEY_SERVER, config.serverAddress)
            .putString(KEY_EXTENSION, config.extension)
            .putString(KEY_PASSWORD, config.password)
            .putString(KEY_DISPLAY_NAME, config.displayName)
            .putString(KEY_TRANSPORT, config.transport)
            .apply();
    }

    public boolean hasConfig() {
        // Validates a freshly loaded copy on each call, so the result follows the latest saved
        // values.
        return load().isComplete();
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public void clear() {
        // This also removes the enabled flag, so isEnabled returns false afterwards.
        prefs.edit().clear().apply();
    }
}
