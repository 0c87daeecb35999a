/*
 * Drives the screens that work without a PBX under Robolectric. Each test builds activities
 * directly or through AppHost, acts on views by id, and checks texts, toasts, started intents and
 * what the stores hold. Service intents the screens send wait in the shadow application until
 * AppHost.runServices delivers them, so checks on the service come after that call. AppHost is the
 * only per-test state. tearDown stops it after every test, so the SIP engine singleton and the
 * service do not carry into the next test.
 */
package com.lorlania.calls;

import static com.lorlania.calls.AppHost.click;
import static com.lorlania.calls.AppHost.shown;
import static com.lorlania.calls.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorlania.calls.call.CallLogStore;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipConfigStore;
import com.lorlania.calls.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** The jobs that need no PBX, each through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One host per test instance. JUnit creates a new instance for each test method, so the
     * service controller and startId begin empty every time.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Runs even when the test fails. It stops the engine, clears SipEngine's static instance
        // by reflection and destroys the service if one was created.
        host.stop();
    }

    private static MainActivity main() {
        // Built without an intent. Each call builds a new activity, which is how the tests see
        // what a fresh screen reads from the stores and preferences.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sets the text without key events. The toasts asserted later show that the screens read the
     * fields when their buttons are clicked.
     */
    private static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void launcherOpensMainScreenAndStartsTheService() {
        Context app = AppHost.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Uses the manifest's launcher intent, so this also checks that MainActivity answers it.
        // The incoming channel is checked right after the screen is set up, before any service has
        // run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("incoming"));
        assertEquals("Not configured", text(main, R.id.statusText));
        assertEquals("Open settings to enter your SIP account.", text(main, R.id.statusDetail));
        assertTrue(shown(main, R.id.quickExtensionsEmpty) && shown(main, R.id.recentEmpty));

        // The screen only queued the start intent. runServices creates CallService and delivers
        // it, and with no stored account its foreground text says so; "android.text" is the key
        // behind Notification.EXTRA_TEXT.
        host.runServices();
        assertEquals("No account configured", shadowOf(host.service.get()).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void dialPadTypesUpTo24AndRestoresTheLastNumber() {
        MainActivity main = main();
        // Five keys and one backspace: 1, 0, *, # and 9, minus the last character, leave 10*#.
        for (int id : new int[]{R.id.btn1, R.id.btn0, R.id.btnStar, R.id.btnHash, R.id.btn9}) click(main, id);
        click(main, R.id.btnBackspace);
        assertEquals("10*#", text(main, R.id.dialNumber));
        // Thirty more presses on top of four characters still leave 24, so typing stops at the cap
        // rather than trimming the start.
        for (int i = 0; i < 30; i++) click(main, R.id.btn5);
        assertEquals(24, text(main, R.id.dialNumber).length());

        // The last number is read when a main screen is built, so it shows in the second screen
        // built here.
        Prefs.setLastNumber(main, "1002");
        assertEquals("1002", text(main(), R.id.dialNumber));
    }

    @Test
    public void callRefusesAnEmptyNumberAndAnUnregisteredAccount() {
        MainActivity main = main();
        // An empty number is refused first. After one digit the same button fails on the account
        // instead, since nothing is stored or registered in this test.
        click(main, R.id.btnCall);
        assertEquals("Enter a number.", ShadowToast.getTextOfLatestToast());
        click(main, R.id.btn1);
        click(main, R.id.btnCall);
        assertEquals("Register the account before calling.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsValidatesStoresAsksForPermissionsAndRegisters() {
        // The stored config shows on open: the server with its port, the display name, and the tcp
        // transport as the checked radio button.
        new SipConfigStore(AppHost.app()).save(new SipConfig("pbx.example:5080", "1001", "pw", "Desk", "tcp"));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("pbx.example:5080", text(s, R.id.inputServer));
        assertEquals("Desk", text(s, R.id.inputDisplayName));
        assertTrue(((android.widget.RadioButton) s.findViewById(R.id.radioTcp)).isChecked());

        // Each row fills server, extension and password and expects one toast. The other two
        // fields stay valid, so only one rule fails at a time, and no row may finish the screen.
        String[][] cases = {
                {"", "1001", "pw", "Enter the server address."},
                {"bad host!", "1001", "pw", "The server address is not valid."},
                {"pbx.example", "", "pw", "Enter the extension."},
                {"pbx.example", "10a1", "pw", "The extension must be 1 to 10 digits."},
                {"pbx.example", "1001", "", "Enter the password."},
        };
        for (String[] c : cases) {
            type(s, R.id.inputServer, c[0]);
            type(s, R.id.inputExtension, c[1]);
            type(s, R.id.inputPassword, c[2]);
            click(s, R.id.btnSave);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(s.isFinishing());

        // The last row left pbx.example and 1001 in place, so changing only the password makes the
        // form valid.
        type(s, R.id.inputPassword, "pw2");
        click(s, R.id.btnSave);
        SipConfigStore store = new SipConfigStore(s);
        // Saving stores the config and turns the account on while the permission request is still
        // unanswered.
        assertEquals("pw2", store.load().password);
        assertTrue(store.isEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));

        // Denying both permissions (-1 is PERMISSION_DENIED) still finishes the screen with Saved,
        // and REGISTER is the last service intent. Registering therefore does not wait on a grant.
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        assertTrue(s.isFinishing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Intent sent;
        // Drains every queued service intent, keeping only the action of the last one.
        String last = null;
        while ((sent = shadowOf(AppHost.app()).getNextStartedService()) != null) last = sent.getAction();
        assertEquals(CallService.ACTION_REGISTER, last);
    }

    @Test
    public void callLogListsDirectionsDaysAndClears() {
        CallLogStore store = new CallLogStore(AppHost.app());
        // Both rows fall on today's date at 09:05. The outgoing one is 86,400,000 ms earlier, and
        // CallLogFormatter.dayBucket puts it in day bucket 1 + (about 14 h 55 min − 1 ms) / 24 h =
        // 1, which the screen shows as Yesterday.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        store.insert("1002", "Reception", 1, today.getTimeInMillis() - 86_400_000L, 65);
        store.insert("1003", "", 2, today.getTimeInMillis(), 0);
        // A second store over the same database file sees both rows, so they live in the database
        // and not in the store object.
        assertEquals(2, new CallLogStore(AppHost.app()).recent(5).size());

        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.findViewById(R.id.listCalls);
        // Rows come newest first. Position 0 is the missed call at today's 09:05, and position 1
        // is the outgoing call a day earlier.
        android.view.View newest = list.getAdapter().getView(0, null, list);
        android.view.View older = list.getAdapter().getView(1, null, list);
        // The missed row has an empty label, so its title is the number, the same choice
        // CallLogEntry.displayName makes for a blank label.
        assertEquals("1003", ((android.widget.TextView) newest.findViewById(R.id.itemTitle)).getText().toString());
        // Direction 2 reads Missed with no duration, while the outgoing row adds
        // formatDuration(65), which is 1:05.
        assertEquals("Missed", ((android.widget.TextView) newest.findViewById(R.id.itemSubtitle)).getText().toString());
        assertEquals("Today 09:05", ((android.widget.TextView) newest.findViewById(R.id.itemTime)).getText().toString());
        assertEquals(R.drawable.ic_call_end, shadowOf(((android.widget.ImageView) newest.findViewById(R.id.itemIcon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("Reception", ((android.widget.TextView) older.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("Outgoing · 1:05", ((android.widget.TextView) older.findViewById(R.id.itemSubtitle)).getText().toString());
        assertEquals("Yesterday 09:05", ((android.widget.TextView) older.findViewById(R.id.itemTime)).getText().toString());
        assertFalse(shown(log, R.id.textEmpty));

        // The top-bar action clears the log. The store is then read again, so the rows are gone
        // from the database and not only from the list.
        click(log, R.id.topBarAction);
        assertTrue(shown(log, R.id.textEmpty));
        assertEquals("Call log cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.recent(5).size());
    }

    @Test
    public void extensionsAddListRefuseDuplicatesCallAndDelete() {
        // The list starts empty. Adding with no number is refused before the name matters.
        ExtensionsActivity ext = Robolectric.buildActivity(ExtensionsActivity.class).setup().get();
        assertTrue(shown(ext, R.id.textEmpty));
        click(ext, R.id.btnAddExtension);
        assertEquals("Enter a number.", ShadowToast.getTextOfLatestToast());
        type(ext, R.id.inputName, "Reception");
        type(ext, R.id.inputNumber, "1002");
        click(ext, R.id.btnAddExtension);
        assertEquals("Extension added", ShadowToast.getTextOfLatestToast());
        // Only the number is typed again, and ExtensionStore.add refuses any number already saved,
        // whatever the name.
        type(ext, R.id.inputNumber, "1002");
        click(ext, R.id.btnAddExtension);
        assertEquals("This number is already saved.", ShadowToast.getTextOfLatestToast());

        ListView list = ext.findViewById(R.id.listExtensions);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Reception", ((android.widget.TextView) row.findViewById(R.id.itemName)).getText().toString());
        // The row's call button queues ACTION_DIAL with the number. No services are run here, so
        // the intent is only inspected.
        row.findViewById(R.id.btnItemCall).performClick();
        Intent dial = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(CallService.ACTION_DIAL, dial.getAction());
        assertEquals("1002", dial.getStringExtra(CallService.EXTRA_NUMBER));

        // A new main screen lists the saved extension in its quick list. Tapping it gives the same
        // toast as Call does without a registered account.
        MainActivity main = main();
        assertFalse(shown(main, R.id.quickExtensionsEmpty));
        android.view.ViewGroup quick = main.findViewById(R.id.listQuickExtensions);
        assertEquals("Reception", ((android.widget.TextView) quick.getChildAt(0).findViewById(R.id.quickName)).getText().toString());
        quick.getChildAt(0).performClick();
        assertEquals("Register the account before calling.", ShadowToast.getTextOfLatestToast());

        // The row view built earlier still deletes. The store is read afresh to confirm the
        // removal.
        row.findViewById(R.id.btnItemDelete).performClick();
        assertTrue(shown(ext, R.id.textEmpty));
        assertTrue(new ExtensionStore(ext).load().isEmpty());
    }

    @Test
    public void choosingArabicShowsTheScreensInArabic() {
        // Three language choices, where position 1 stores ar. The looper is idled so the selection
        // listener runs before the preference is read.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner language = s.findViewById(R.id.spinnerLanguage);
        assertEquals(3, language.getAdapter().getCount());
        language.setSelection(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("ar", Prefs.language(s));

        // Activities built after the change show the Arabic resource texts. Setting en again makes
        // the next main screen English.
        assertEquals("الإعدادات", text(Robolectric.buildActivity(SettingsActivity.class).setup().get(),
                R.id.topBarTitle));
        assertEquals("غير مُعَدّ", text(main(), R.id.statusText));
        Prefs.setLanguage(s, "en");
        assertEquals("Not configured", text(main(), R.id.statusText));
    }

    @Test
    public void batteryAsksForTheExemptionOrExplains() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without the exemption, the button starts the system request with a package: URI for this
        // app. Once PowerManager reports the app as exempt, it only toasts.
        click(s, R.id.btnBattery);
        Intent asked = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.lorlania.calls", asked.getDataString());

        shadowOf(s.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.lorlania.calls", true);
        click(s, R.id.btnBattery);
        assertEquals("The app is already exempt from battery optimisation.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionLineNamesAppAndEngine() {
        // The main screen queues the service start, and runServices runs it before the settings
        // screen builds its two-line version text.
        main();
        host.runServices();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 1.0.0\nSIP engine 1.0 (stand-in)", text(s, R.id.textVersion));
    }
}
