/*
 * Runs the SIP jobs end to end against sipp scenarios from stubs/sipp, which AppHost starts on
 * 127.0.0.1. Tests go through the screens where they can: saveAccount fills settings opened from
 * the main screen, registered waits for the engine, and host.open builds whichever activity the
 * app started. Waiting is done by host.until, which moves real time and the main looper together,
 * since SIP traffic uses real sockets while screens update through the looper. Each test's
 * tearDown stops the engine, the service and every sipp process it started.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lorlania.calls.call.CallLogEntry;
import com.lorlania.calls.call.CallLogStore;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.RegistrationErrorMapper;
import com.lorlania.calls.sip.SipConfigStore;
import com.lorlania.calls.sip.SipEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The jobs that talk SIP, against the sipp PBX of stubs/sipp on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PbxJobsTest {
    /**
     * A new host per test, so the service controller and the list of sipp processes start empty.
     */
    private final AppHost host = new AppHost();
    /**
     * Taken when the test instance is built and used by every check on registration and call state
     * below.
     */
    private final SipEngine engine = SipEngine.get();

    @Before
    public void grant() {
        // Granted before each test, so dialling and showing the call are not held back by
        // permission requests. The Bluetooth test denies BLUETOOTH_CONNECT again to see the
        // request.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Fills the settings form opened from the main screen and saves it. */
    private MainActivity saveAccount(String server, String password, int transport) {
        // The main screen is returned because later checks read its status views, which follow the
        // engine after saving.
        MainActivity main = main();
        click(main, R.id.btnSettings);
        // Settings is built from the intent the button started, so the navigation is exercised as
        // well.
        SettingsActivity settings = host.open(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.inputServer)).setText(server);
        ((EditText) settings.findViewById(R.id.inputExtension)).setText("1001");
        ((EditText) settings.findViewById(R.id.inputPassword)).setText(password);
        // transport is the id of the radio button to click, R.id.radioUdp or R.id.radioTcp.
        click(settings, transport);
        // Saving queues the register intent. It reaches the service on the next host call that
        // runs services, such as until or open.
        click(settings, R.id.btnSave);
        return main;
    }

    private MainActivity registered() {
        // A fresh PBX on a free port for account 1001 with password secret over UDP. The wait is
        // on the engine, so callers check the screen texts themselves.
        MainActivity main = saveAccount("127.0.0.1:" + host.startPbx(), "secret", R.id.radioUdp);
        host.until("registered", engine::isRegistered, 10_000);
        return main;
    }

    private String serviceText() {
        // host.service stays null until runServices has created the service, so call this only
        // after until or open has run.
        return shadowOf(host.service.get()).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Notification notification(int id) {
        // Returns null once the notification with that id is cancelled, which the hang-up test
        // relies on.
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Types 1002 on the dial pad and presses Call. */
    private static void dial(MainActivity main) {
        // Types 1, 0, 0 and 2, which spell 1002, the number the call tests expect to connect.
        for (int id : new int[]{R.id.btn1, R.id.btn0, R.id.btn0, R.id.btn2}) click(main, id);
        click(main, R.id.btnCall);
    }

    /** Dials 1002 and opens the in-call screen it starts; waits for the answer. */
    private InCallActivity callConnected(MainActivity main) {
        dial(main);
        // open first delivers the queued dial intent to the service, then builds the in-call
        // screen the app started.
        InCallActivity call = host.open(InCallActivity.class);
        host.until("connected", () -> text(call, R.id.callState).equals("Connected"), 10_000);
        return call;
    }

    @Test
    public void testServerSaysReachableOrNoResponse() {
        // Three outcomes of the test button: the live PBX port, a free port nothing listens on,
        // and an address the form rejects.
        int port = host.startPbx();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText server = s.findViewById(R.id.inputServer);
        String[][] cases = {{"127.0.0.1:" + port, "Server reachable"},
                {"127.0.0.1:" + AppHost.freePort(), "No response from the server"},
                {"bad host!", "Bad server address"}};
        for (String[] c : cases) {
            server.setText(c[0]);
            click(s, R.id.btnTestServer);
            // Each case waits up to 6 s for the result text.
            host.until(c[1], () -> text(s, R.id.textTestResult).equals(c[1]), 6_000);
        }
    }

    @Test
    public void registerFromSettingsShowsExtensionAtHostAndNotifies() {
        MainActivity main = registered();
        // The engine may report registered before the screen redraws, hence the short wait on the
        // text.
        host.until("status shown", () -> text(main, R.id.statusText).equals("Registered"), 2_000);
        assertEquals("1001 @ 127.0.0.1", text(main, R.id.statusDetail));
        assertEquals("Register again", text(main, R.id.btnRegister));
        assertEquals("Registered as 1001", serviceText());
    }

    @Test
    public void registerOverTcp() {
        // -t t1 makes sipp use TCP on a single socket, and the tcp radio button makes the app
        // match it.
        MainActivity main = saveAccount("127.0.0.1:" + host.startPbx("-t", "t1"), "secret", R.id.radioTcp);
        host.until("registered", () -> text(main, R.id.statusText).equals("Registered"), 10_000);
    }

    @Test
    public void registerButtonOpensSettingsForAnIncompleteAccount() {
        MainActivity main = main();
        // With no account, the button toasts and starts settings instead of registering.
        click(main, R.id.btnRegister);
        assertEquals("Enter your SIP account first.", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.open(SettingsActivity.class));
    }

    @Test
    public void wrongPasswordFailsWithTheAuthenticationMessage() {
        // The wrong password against the PBX's secret gives the authentication message. The button
        // turns to Retry and the notification reports the failure too.
        MainActivity main = saveAccount("127.0.0.1:" + host.startPbx(), "wrong", R.id.radioUdp);
        host.until("failed", () -> text(main, R.id.statusText).equals("Registration failed"), 10_000);
        assertEquals("Authentication failed: check the extension and password.", text(main, R.id.statusDetail));
        assertEquals("Retry", text(main, R.id.btnRegister));
        assertEquals("Registration failed", serviceText());
    }

    @Test
    public void unreachableServerTimesOut() {
        // Nothing listens on this free UDP port, so no answer comes. After Registering… is shown,
        // each step idles 20 s of looper time, so a timeout kept on the main looper can fire
        // within 3 s of real time.
        MainActivity main = saveAccount("127.0.0.1:" + AppHost.freePort(), "secret", R.id.radioUdp);
        host.until("registering", () -> text(main, R.id.statusText).equals("Registering…"), 6_000);
        host.until("timed out", () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            return text(main, R.id.statusText).equals("Registration failed");
        }, 3_000);
        assertEquals("The server did not answer in time.", text(main, R.id.statusDetail));
    }

    @Test
    public void unregisterFromSettings() {
        MainActivity main = registered();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Unregistering from settings toasts at once, while the main screen opened earlier follows
        // to Unregistered once the engine reports it.
        click(s, R.id.btnUnregister);
        assertEquals("Unregistered", ShadowToast.getTextOfLatestToast());
        host.until("unregistered", () -> text(main, R.id.statusText).equals("Unregistered"), 5_000);
        // The enabled flag is cleared, so the account will not register on its own again.
        assertFalse(new SipConfigStore(s).isEnabled());
        assertEquals("Unregistered", serviceText());
    }

    @Test
    public void outgoingCallRingsConnectsCountsAndIsLogged() {
        MainActivity main = registered();
        dial(main);
        InCallActivity call = host.open(InCallActivity.class);
        assertEquals("1002", text(call, R.id.callPeerName));
        // The screen may open while still dialling, so both texts are allowed. The next wait then
        // requires Ringing before Connected.
        assertTrue(Arrays.asList("Dialling…", "Ringing…").contains(text(call, R.id.callState)));
        host.until("ringing", () -> text(call, R.id.callState).equals("Ringing…"), 5_000);
        host.until("connected", () -> text(call, R.id.callState).equals("Connected"), 5_000);
        // 0:01 to 0:09 shows at least one second counted.
        host.until("the timer running", () -> text(call, R.id.callTimer).matches("0:0[1-9]"), 4_000);

        click(call, R.id.btnEnd);
        // End finishes the screen at once, but the log row is written later, hence the wait.
        // Direction 1 is outgoing.
        assertTrue(call.isFinishing());
        host.until("logged", () -> !new CallLogStore(call).recent(1).isEmpty(), 5_000);
        CallLogEntry logged = new CallLogStore(call).recent(1).get(0);
        assertEquals("1002", logged.number);
        assertEquals(1, logged.direction);
        assertTrue(logged.durationSeconds >= 1);
        // The dialled number is kept as the last number, so a new main screen shows it.
        assertEquals("1002", text(main(), R.id.dialNumber));
    }

    @Test
    public void callThatFailsIsLoggedAtTheTimeItWasPlaced() {
        MainActivity main = registered();
        // One call is connected and ended first, so exactly one row exists before the second call.
        click(callConnected(main), R.id.btnEnd);
        host.until("first logged", () -> new CallLogStore(main).recent(5).size() == 1, 5_000);
        // Taken before the second dial. The failed call's row must not start earlier, so its start
        // time comes from when it was placed.
        long placed = System.currentTimeMillis();
        // Sent straight to the service without the dial pad. until delivers it on its next step.
        CallService.dial(AppHost.app(), "486");
        host.until("busy logged", () -> new CallLogStore(main).recent(5).size() == 2, 5_000);
        CallLogEntry busy = new CallLogStore(main).recent(1).get(0);
        assertEquals("486", busy.number);
        assertTrue(busy.startTime >= placed);
    }

    @Test
    public void inCallControlsMuteSpeakerAndHold() {
        InCallActivity call = callConnected(registered());
        AudioManager audio = call.getSystemService(AudioManager.class);
        // The Bluetooth controls stay hidden, since no headset is set up in this test.
        assertFalse(shown(call, R.id.boxBluetooth));

        click(call, R.id.btnMute);
        // Each control is checked both on its label and on the engine or AudioManager state behind
        // it.
        host.until("muted", () -> text(call, R.id.labelMute).equals("Unmute"), 2_000);
        assertTrue(engine.callSnapshot().muted);
        click(call, R.id.btnSpeaker);
        host.until("speaker", () -> text(call, R.id.labelSpeaker).equals("Speaker off"), 2_000);
        assertTrue(audio.isSpeakerphoneOn());
        click(call, R.id.btnHold);
        host.until("held", () -> text(call, R.id.callState).equals("On hold"), 2_000);
        assertEquals("Resume", text(call, R.id.labelHold));
        click(call, R.id.btnHold);
        // Resuming from hold returns the state to Connected.
        host.until("resumed", () -> text(call, R.id.callState).equals("Connected"), 3_000);

        click(call, R.id.btnEnd);
        host.until("ended", () -> !engine.callSnapshot().isActive(), 3_000);
        // Ending the call turns the speakerphone off again.
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void callEndedOnHoldLeavesTheNextIncomingCallConnected() {
        // Holds a call and then ends it, to show the hold does not carry over.
        InCallActivity first = callConnected(registered());
        click(first, R.id.btnHold);
        host.until("held", () -> text(first, R.id.callState).equals("On hold"), 2_000);
        click(first, R.id.btnEnd);
        host.until("ended", () -> !engine.callSnapshot().isActive(), 3_000);

        host.sipp("caller.xml", AppHost.freePort(), "127.0.0.1:5060", "-m", "1", "-s", "1001", "-d", "4000");
        host.until("incoming", () -> engine.callSnapshot().state == SipEngine.CallUiState.INCOMING, 5_000);
        click(host.open(IncomingCallActivity.class), R.id.btnAnswer);
        InCallActivity call = host.open(InCallActivity.class);
        host.until("answered", () -> engine.callSnapshot().connectedAt > 0, 5_000);
        // The answered call shows Connected and offers Hold, not Resume.
        assertEquals("Connected", text(call, R.id.callState));
        assertEquals("Hold", text(call, R.id.labelHold));
    }

    @Test
    public void callEndedOnSpeakerLeavesTheNextCallOnTheEarpiece() {
        // Speaker and mute are turned on in the first call and must be back at rest in the next
        // one.
        MainActivity main = registered();
        InCallActivity first = callConnected(main);
        click(first, R.id.btnSpeaker);
        host.until("speaker", () -> text(first, R.id.labelSpeaker).equals("Speaker off"), 2_000);
        click(first, R.id.btnMute);
        host.until("muted", () -> text(first, R.id.labelMute).equals("Unmute"), 2_000);
        click(first, R.id.btnEnd);
        host.until("ended", () -> !engine.callSnapshot().isActive(), 3_000);

        // Call is pressed again without typing, since the dial field still holds 1002 from the
        // first call.
        click(main, R.id.btnCall);
        InCallActivity call = host.open(InCallActivity.class);
        host.until("connected", () -> text(call, R.id.callState).equals("Connected"), 10_000);
        AudioManager audio = call.getSystemService(AudioManager.class);
        // The engine's core object is read by reflection so that micEnabled can be checked
        // directly, alongside the Mute label.
        Object core = ReflectionHelpers.getField(engine, "core");
        assertEquals("Speaker", text(call, R.id.labelSpeaker));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("Mute", text(call, R.id.labelMute));
        assertTrue(ReflectionHelpers.<Boolean>getField(core, "micEnabled"));
        // Both controls still work after the reset.
        click(call, R.id.btnSpeaker);
        host.until("speaker again", () -> text(call, R.id.labelSpeaker).equals("Speaker off"), 2_000);
        assertTrue(audio.isSpeakerphoneOn());
        click(call, R.id.btnMute);
        host.until("muted again", () -> text(call, R.id.labelMute).equals("Unmute"), 2_000);
        assertFalse(ReflectionHelpers.<Boolean>getField(core, "micEnabled"));
    }

    @Test
    public void bluetoothIsAskedForAndRoutesTheCall() {
        // BLUETOOTH_CONNECT is denied, so dialling asks for exactly that one permission, and the
        // call screen opens only after the result is handled.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = registered();
        dial(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(asked.requestedPermissions));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Before granting, a headset is faked: a SCO device among the communication devices, the
        // adapter on and the headset profile connected.
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(AppHost.app().getSystemService(AudioManager.class)).setAvailableCommunicationDevices(Arrays.asList(sco));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // 0 is PERMISSION_GRANTED, so handling the result lets the call go ahead.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        InCallActivity call = host.open(InCallActivity.class);
        host.until("connected", () -> text(call, R.id.callState).equals("Connected"), 10_000);
        assertTrue(shown(call, R.id.boxBluetooth));
        // Speaker is pressed before Bluetooth. Bluetooth then wins: its button gets the active
        // background, the speaker label returns to Speaker, SCO is on, the speakerphone is off and
        // the SCO device is the communication device.
        click(call, R.id.btnSpeaker);
        click(call, R.id.btnBluetooth);
        ImageButton bluetooth = call.findViewById(R.id.btnBluetooth);
        host.until("bluetooth active", () -> shadowOf(bluetooth.getBackground()).getCreatedFromResId()
                == R.drawable.bg_control_active, 2_000);
        assertEquals("Speaker", text(call, R.id.labelSpeaker));
        AudioManager audio = call.getSystemService(AudioManager.class);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(sco, AppHost.app().getSystemService(AudioManager.class).getCommunicationDevice());
    }

    @Test
    public void incomingCallRingsShowsTheSavedNameAndIsAnswered() {
        registered();
        // Saved after registering, so the name has to be looked up when the call arrives.
        new ExtensionStore(AppHost.app()).add("Reception", "1002");
        // The caller's -d 2000 pause ends with the scenario hanging up. The screen then finishes
        // and the row is logged without pressing End.
        host.sipp("caller.xml", AppHost.freePort(), "127.0.0.1:5060", "-m", "1", "-s", "1001", "-d", "2000");
        host.until("incoming", () -> engine.callSnapshot().state == SipEngine.CallUiState.INCOMING, 5_000);
        IncomingCallActivity ringing = host.open(IncomingCallActivity.class);
        assertEquals("Reception", text(ringing, R.id.callerName));
        assertEquals("Calling from 1002", text(ringing, R.id.callerNumber));
        // The incoming notification carries a full-screen intent and a Decline action, and the
        // phone vibrates while it rings.
        Notification alert = notification(1002);
        assertNotNull(alert.fullScreenIntent);
        assertEquals("Decline", alert.actions[0].title.toString());
        assertTrue(shadowOf(AppHost.app().getSystemService(Vibrator.class)).isVibrating());

        click(ringing, R.id.btnAnswer);
        InCallActivity call = host.open(InCallActivity.class);
        host.until("connected", () -> engine.callSnapshot().connectedAt > 0, 5_000);
        assertEquals("Reception", text(call, R.id.callPeerName));
        host.until("hung up by the PBX", () -> !new CallLogStore(call).recent(1).isEmpty(), 8_000);
        assertTrue(call.isFinishing());
        CallLogEntry logged = new CallLogStore(call).recent(1).get(0);
        // Direction 0 is an answered incoming call. The row keeps the saved label, and vibration
        // has stopped.
        assertEquals(0, logged.direction);
        assertEquals("Reception", logged.label);
        assertFalse(shadowOf(AppHost.app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void cancelledAndDeclinedCallsAreLoggedMissed() throws Exception {
        registered();
        // The first caller is not answered and gives up. Its row can take up to 12 s to appear.
        host.sipp("caller.xml", AppHost.freePort(), "127.0.0.1:5060", "-m", "1", "-s", "1001");
        host.until("cancelled", () -> new CallLogStore(AppHost.app()).recent(1).size() == 1, 12_000);

        host.sipp("caller.xml", AppHost.freePort(), "127.0.0.1:5060", "-m", "1", "-s", "1001");
        host.until("incoming", () -> engine.callSnapshot().state == SipEngine.CallUiState.INCOMING, 5_000);
        // The second caller is declined through the first action of the incoming notification.
        notification(1002).actions[0].actionIntent.send();
        host.until("declined", () -> new CallLogStore(AppHost.app()).recent(5).size() == 2, 5_000);
        // Both the unanswered and the declined call are logged as missed (2) from 1002.
        for (CallLogEntry e : new CallLogStore(AppHost.app()).recent(5)) {
            assertEquals(2, e.direction);
            assertEquals("1002", e.number);
        }
    }

    @Test
    public void serviceRegistersAtStartFollowsTheNetworkAndHangsUpFromItsNotification() throws Exception {
        int port = host.startPbx();
        SipConfigStore store = new SipConfigStore(AppHost.app());
        // No screens are used: the account is stored and enabled directly, and CallService.start
        // alone registers it.
        store.save(new SipConfig("127.0.0.1:" + port, "1001", "secret", "", "udp"));
        store.setEnabled(true);
        CallService.start(AppHost.app());
        host.until("registered at start", () -> serviceText().equals("Registered as 1001"), 10_000);

        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        // Copied into a list first, so the calls below run over a fixed set of callbacks.
        List<ConnectivityManager.NetworkCallback> callbacks = Arrays.asList(
                shadowOf(cm).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0]));
        // Losing the network shows No network. Getting it back registers again with no other
        // action.
        callbacks.forEach(c -> c.onLost(null));
        host.until("no network", () -> serviceText().equals("No network"), 2_000);
        callbacks.forEach(c -> c.onAvailable(null));
        host.until("registered again", () -> serviceText().equals("Registered as 1001"), 10_000);

        CallService.dial(AppHost.app(), "1002");
        // Dialling posts the ongoing-call notification, whose first action hangs up.
        host.until("call notification", () -> notification(1003) != null, 5_000);
        Notification ongoing = notification(1003);
        assertEquals("In call with 1002", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Hang up", ongoing.actions[0].title.toString());
        ongoing.actions[0].actionIntent.send();
        // The hang-up ends the call, logs it and cancels the notification.
        host.until("hung up", () -> new CallLogStore(AppHost.app()).recent(1).size() == 1, 5_000);
        assertEquals(null, notification(1003));

        // ACTION_STOP, once delivered, makes the service stop itself.
        CallService.send(AppHost.app(), CallService.ACTION_STOP);
        host.runServices();
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void watchdogRetriesUntilThePbxAnswers() throws Exception {
        // Nothing listens on this TCP port yet, so the first register is refused with a NETWORK
        // cause.
        int port = AppHost.freePort();
        SipConfigStore store = new SipConfigStore(AppHost.app());
        store.save(new SipConfig("127.0.0.1:" + port, "1001", "secret", "", "tcp"));
        store.setEnabled(true);
        CallService.start(AppHost.app());
        host.until("refused", () -> engine.registrationStatus().state == SipEngine.RegState.FAILED, 5_000);
        assertEquals(RegistrationErrorMapper.Cause.NETWORK, engine.registrationStatus().cause);

        // The PBX starts later on the same port, over TCP.
        host.sipp("pbx.xml", port, "-t", "t1", "-key", "user", "1001", "-key", "pass", "secret");
        // Sleeps 20.5 s of real time and idles 45 s of looper time, so a retry timed on either
        // clock has come due before the wait.
        Thread.sleep(20_500);
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        host.until("registered by the watchdog", engine::isRegistered, 10_000);
    }
}
