/*
 * Creates the app's notification channels on every process start, before any of its activities or
 * services are created.
 */
package com.lorlania.calls;

import android.app.Application;

import com.lorlania.calls.util.Notifications;

/**
 * Application entry point. Creates the notification channels on startup.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Notifications.ensureChannels(this);
    }
}
