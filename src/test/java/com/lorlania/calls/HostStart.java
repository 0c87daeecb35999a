package com.lorlania.calls;

import static com.lorlania.calls.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a launcher tap would: App, then the manifest's
 * launcher activity, then CallService on the intents the screen sent; prints what the main screen
 * and the service notification show. Not part of the test run: mvn -q test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Context app = AppHost.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host.until("the service", () -> host.service != null, 2_000);
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        System.out.println("Main screen:");
        System.out.println("  status: " + text(main, R.id.statusText) + " - " + text(main, R.id.statusDetail));
        System.out.println("  button: " + text(main, R.id.btnRegister));
        System.out.println("  saved extensions: " + text(main, R.id.quickExtensionsEmpty));
        System.out.println("  recent calls: " + text(main, R.id.recentEmpty));
        System.out.println("Service notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        host.stop();
    }
}
