/*
 * Runs the main dial-pad screen: it gathers typed digits in a buffer, shows the SIP registration
 * state and lists saved extensions and recent calls as one-tap call targets. The register and call
 * buttons store a pending action and then call requestPermissionsIfNeeded. That method either runs
 * the action at once or asks for microphone, notification and Bluetooth permissions, and the launcher
 * callback runs the action once the user answers. Registering and dialing are sent to CallService
 * as commands. The activity listens to the shared SipEngine only between onResume and onPause, and
 * uses its events to redraw status and lists and to open the in-call screen.
 */
package com.lorlania.calls;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.lorlania.calls.call.CallLogEntry;
import com.lorlania.calls.call.CallLogFormatter;
import com.lorlania.calls.call.CallLogStore;
import com.lorlania.calls.ext.Extension;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipConfigStore;
import com.lorlania.calls.sip.SipEngine;
import com.lorlania.calls.util.ErrorMessages;
import com.lorlania.calls.util.Permissions;
import com.lorlania.calls.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a SipEngine.Listener, so registration and call changes are pushed to it rather than
 * polled; callbacks arrive only while the listener is registered in onResume.
 */
public class MainActivity extends BaseActivity implements SipEngine.Listener {

    /**
     * Tags for the action to resume after the permission prompt; only one can wait at a time, so a
     * later click replaces an earlier one.
     */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_REGISTER = 1;
    private static final int PENDING_DIAL = 2;

    /**
     * Number being composed; the keypad stops appending at 24 characters, while callNumber and the
     * restored last number fill it directly.
     */
    private final StringBuilder dial = new StringBuilder();
    /**
     * Set by the click handlers just before requestPermissionsIfNeeded and reset to PENDING_NONE
     * before the action runs, so a finished or cancelled prompt never replays an old action.
     */
    private int pendingAction = PENDING_NONE;

    private TextView dialNumber;
    private TextView statusText;
    private TextView statusDetail;
    private View statusDot;
    private Button btnRegister;

    private LinearLayout listQuickExtensions;
    private LinearLayout listRecent;
    private TextView quickExtensionsEmpty;
    private TextView recentEmpty;

    private SipConfigStore configStore;
    private ExtensionStore extensionStore;
    private CallLogStore callLogStore;
    private SipEngine engine;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Treat the microphone as denied only when the result explicitly says so
                        boolean micNotDenied = !(result.containsKey(Manifest.permission.RECORD_AUDIO)
                                && !Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO)));
                        // A key missing from the result means that permission was not requested
                        // this time, for example because it was already granted, so the live check
                        // decides; e.g. only POST_NOTIFICATIONS asked gives micNotDenied true, and
                        // hasMicrophone settles it.
                        boolean mic = Permissions.hasMicrophone(this) && micNotDenied;
                        // Without the microphone the pending action is dropped, not deferred.
                        if (!mic) {
                            toast(getString(R.string.error_mic_permission));
                            pendingAction = PENDING_NONE;
                            return;
                        }
                        // A notification refusal only warns; the pending action still runs.
                        if (!Permissions.hasNotifications(this)) {
                            toast(getString(R.string.error_notifications_permission));
                        }
                        // Read and clear before dispatching; this dispatch mirrors the one in
                        // requestPermissionsIfNeeded and both must stay in step.
                        int action = pendingAction;
                        pendingAction = PENDING_NONE;
                        if (action == PENDING_REGISTER) {
                            doRegister();
                        } else if (action == PENDING_DIAL) {
                            doDial();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The engine is one shared instance, while the three stores are built for this activity
        // and read fresh on each load.
        engine = SipEngine.get();
        configStore = new SipConfigStore(this);
        extensionStore = new ExtensionStore(this);
        callLogStore = new CallLogStore(this);

        dialNumber = findViewById(R.id.dialNumber);
        statusText = findViewById(R.id.statusText);
        statusDetail = findViewById(R.id.statusDetail);
        statusDot = findViewById(R.id.statusDot);
        btnRegister = findViewById(R.id.btnRegister);
        listQuickExtensions = findViewById(R.id.listQuickExtensions);
        listRecent = findViewById(R.id.listRecent);
        quickExtensionsEmpty = findViewById(R.id.quickExtensionsEmpty);
        recentEmpty = findViewById(R.id.recentEmpty);

        bindKeys();

        // Backspace does nothing on an empty buffer.
        findViewById(R.id.btnBackspace).setOnClickListener(v -> {
            if (dial.length() > 0) {
                dial.deleteCharAt(dial.length() - 1);
                renderDial();
            }
        });
        findViewById(R.id.btnCall).setOnClickListener(v -> onCallClicked());
        findViewById(R.id.btnSettings).setOnClickListener(
                v -> open(SettingsActivity.class));
        findViewById(R.id.btnLog).setOnClickListener(v -> open(CallLogActivity.class));
        findViewById(R.id.btnExtensions).setOnClickListener(
                v -> open(ExtensionsActivity.class));
        btnRegister.setOnClickListener(v -> onRegisterClicked());

        // Restores the last dialed number so that pressing call right away redials it.
        String last = Prefs.lastNumber(this);
        if (!TextUtils.isEmpty(last)) {
            dial.append(last);
        }
        renderDial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding here and removing in onPause keep the listener paired with the visible lifetime.
        engine.addListener(this);
        CallService.start(this);
        // Redraws on every resume to pick up extensions or call-log entries changed on other
        // screens.
        renderLists();
    }

    @Override
    protected void onPause() {
        engine.removeListener(this);
        super.onPause();
    }

    /**
     * ids and digits are parallel arrays: index i of ids types digits[i], e.g. btnStar at index 9
     * appends "*". A button absent from the layout is skipped.
     */
    private void bindKeys() {
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
                R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnStar, R.id.btn0, R.id.btnHash};
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        for (int i = 0; i < ids.length; i++) {
            final String digit = digits[i];
            View b = findViewById(ids[i]);
            if (b != null) {
                b.setOnClickListener(v -> {
                    if (dial.length() < 24) {
                        dial.append(digit);
                        renderDial();
                    }
                });
            }
        }
    }

    private void renderDial() {
        if (dialNumber == null) return;
        dialNumber.setText(dial.length() == 0 ? "" : dial.toString());
    }

    /**
     * When the config is incomplete, the user is sent to settings. When the engine is already
     * registered, the register command is sent at once with no permission check. Otherwise the
     * permission path runs.
     */
    private void onRegisterClicked() {
        SipConfig cfg = configStore.load();
        if (!cfg.isComplete()) {
            toast(getString(R.string.error_no_config));
            open(SettingsActivity.class);
            return;
        }
        if (engine.isRegistered()) {
            CallService.send(this, CallService.ACTION_REGISTER);
            toast(getString(R.string.toast_registration_started));
            return;
        }
        pendingAction = PENDING_REGISTER;
        requestPermissionsIfNeeded();
    }

    /**
     * Checks for a non-blank number and an active registration before any permission prompt, so
     * the user is not asked for permissions when no call can be placed.
     */
    private void onCallClicked() {
        String target = dial.toString().trim();
        if (target.isEmpty()) {
            toast(getString(R.string.error_number_invalid));
            return;
        }
        if (!engine.isRegistered()) {
            toast(getString(R.string.dial_requires_registration));
            return;
        }
        pendingAction = PENDING_DIAL;
        requestPermissionsIfNeeded();
    }

    /**
     * POST_NOTIFICATIONS is requested only on API 33 (TIRAMISU) and above, where it is a runtime
     * permission. On older devices only the microphone can trigger a prompt.
     */
    private void requestPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        if (!Permissions.hasMicrophone(this)) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!Permissions.hasNotifications(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Without it the Bluetooth adapter cannot be read on API 31+, and the in-call Bluetooth
        // control never shows; a refusal stops nothing.
        if (!Permissions.hasBluetoothConnect(this)) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // With nothing to ask for, the pending action runs right away, without the launcher.
        if (needed.isEmpty()) {
            int action = pendingAction;
            pendingAction = PENDING_NONE;
            if (action == PENDING_REGISTER) {
                doRegister();
            } else if (action == PENDING_DIAL) {
                doDial();
            }
            return;
        }
        permissionLauncher.launch(needed.toArray(new String[0]));
    }

    private void doRegister() {
        CallService.send(this, CallService.ACTION_REGISTER);
        toast(getString(R.string.toast_registration_started));
    }

    /**
     * Re-reads and trims the buffer and returns silently if it is empty. The number is saved
     * before dialing so the next launch restores it, and InCallActivity is opened at once instead
     * of waiting for an engine callback.
     */
    private void doDial() {
        String target = dial.toString().trim();
        if (target.isEmpty()) return;
        Prefs.setLastNumber(this, target);
        CallService.dial(this, target);
        startActivity(new Intent(this, InCallActivity.class));
    }

    /** Start calling a one-tap destination (saved extension / recent). */
    private void callNumber(String number) {
        if (!engine.isRegistered()) {
            toast(getString(R.string.dial_requires_registration));
            return;
        }
        // Replaces the buffer with the tapped number so the dial field shows what is being called
        // before permissions are checked.
        dial.setLength(0);
        dial.append(number);
        renderDial();
        pendingAction = PENDING_DIAL;
        requestPermissionsIfNeeded();
    }

    @Override
    public void onRegistrationChanged(SipEngine.RegistrationStatus status) {
        renderStatus(status);
    }

    @Override
    public void onCallChanged(SipEngine.CallSnapshot snapshot) {
        // Incoming calls return early, so here they neither open InCallActivity nor refresh the
        // lists.
        if (snapshot.state == SipEngine.CallUiState.INCOMING) {
            return;
        }
        // Every change reported while a call is active opens InCallActivity again.
        if (snapshot.isActive()) {
            startActivity(new Intent(this, InCallActivity.class));
        }
        // Refresh the lists, recent calls may have changed.
        renderLists();
    }

    /**
     * Maps the registration state to a status text, dot colour and button label. Any state not
     * listed falls to the default "not configured" branch. Returns early when the views are
     * missing or status is null, before btnRegister is touched.
     */
    private void renderStatus(SipEngine.RegistrationStatus status) {
        if (statusText == null || status == null) return;
        int textRes;
        int colorRes;
        switch (status.state) {
            case REGISTERED: {
                textRes = R.string.status_registered;
                colorRes = R.color.success;
                btnRegister.setText(R.string.action_reregister);
                break;
            }
            case REGISTERING:
                textRes = R.string.status_registering;
                colorRes = R.color.warning;
                btnRegister.setText(R.string.action_register);
                break;
            case FAILED:
                textRes = R.string.status_failed;
                colorRes = R.color.error;
                btnRegister.setText(R.string.action_retry);
                break;
            case NO_NETWORK:
                textRes = R.string.status_no_network;
                colorRes = R.color.error;
                btnRegister.setText(R.string.action_register);
                break;
            case UNREGISTERED:
                textRes = R.string.status_unregistered;
                colorRes = R.color.text_muted;
                btnRegister.setText(R.string.action_register);
                break;
            default:
                textRes = R.string.status_not_configured;
                colorRes = R.color.text_muted;
                btnRegister.setText(R.string.action_register);
                break;
        }
        statusText.setText(textRes);

        String detail;
        // A registered state shows the configured extension and host from a fresh config load;
        // every other state takes its detail text from ErrorMessages.
        if (status.state == SipEngine.RegState.REGISTERED) {
            SipConfig cfg = configStore.load();
            detail = getString(R.string.status_registered_detail, cfg.extension, cfg.host());
        } else {
            detail = ErrorMessages.registrationDetail(this, status);
        }
        statusDetail.setText(detail);

        Drawable bg = ContextCompat.getDrawable(this, R.drawable.bg_dot);
        if (bg != null) {
            // mutate() gives this drawable its own state, so tinting it does not recolour other
            // uses of bg_dot loaded from the same resource.
            Drawable tinted = bg.mutate();
            tinted.setTint(ContextCompat.getColor(this, colorRes));
            statusDot.setBackground(tinted);
        }
    }

    /** Render saved extensions and the five most recent call-log entries. */
    private void renderLists() {
        if (listQuickExtensions != null) {
            // Clearing first is needed because this runs on every resume and call change; without
            // it, rows would pile up.
            listQuickExtensions.removeAllViews();
            List<Extension> extensions = extensionStore.load();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final Extension ext : extensions) {
                View row = inflater.inflate(R.layout.item_quick_extension,
                        listQuickExtensions, false);
                ((TextView) row.findViewById(R.id.quickName)).setText(ext.displayName());
                ((TextView) row.findViewById(R.id.quickNumber)).setText(ext.number);
                // Taps go through callNumber, so the registration and permission checks still
                // apply.
                row.setOnClickListener(v -> callNumber(ext.number));
                listQuickExtensions.addView(row);
            }
            if (quickExtensionsEmpty != null) {
                quickExtensionsEmpty.setVisibility(
                        extensions.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
        if (listRecent != null) {
            listRecent.removeAllViews();
            // Recent entries reuse the quick-extension row layout, with the name field showing
            // name plus direction.
            List<CallLogEntry> recents = callLogStore.recent(5);
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final CallLogEntry entry : recents) {
                View row = inflater.inflate(R.layout.item_quick_extension, listRecent, false);
                String direction;
                // Direction code 1 is outgoing and 2 is missed; any other value is shown as
                // incoming.
                switch (entry.direction) {
                    case 1:
                        direction = getString(R.string.log_outgoing);
                        break;
                    case 2:
                        direction = getString(R.string.log_missed);
                        break;
                    default:
                        direction = getString(R.string.log_incoming);
                        break;
                }
                ((TextView) row.findViewById(R.id.quickName)).setText(
                        entry.displayName() + " · " + direction);
                ((TextView) row.findViewById(R.id.quickNumber)).setText(
                        entry.durationSeconds > 0
                                ? CallLogFormatter.formatDuration(entry.durationSeconds)
                                : "");
                row.setOnClickListener(v -> callNumber(entry.number));
                listRecent.addView(row);
            }
            if (recentEmpty != null) {
                recentEmpty.setVisibility(recents.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Short toast used for all user-facing errors and confirmations on this screen.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
