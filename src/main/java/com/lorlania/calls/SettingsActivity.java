/*
 * Edits the stored SIP account and the app language, checks whether the server answers, and starts
 * registration through the call service. The form is filled from the SipConfigStore on creation,
 * and readConfig builds a fresh SipConfig from it whenever the user tests or saves. Saving
 * validates the form, stores and enables the account, and asks for microphone and notification
 * permissions if they are missing. It then hands off to saveAndRegister, which starts the service,
 * sends the register action and closes the screen. The server test runs on a background thread and
 * posts its result back to the UI thread.
 */
package com.lorlania.calls;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipConfigStore;
import com.lorlania.calls.sip.SipEngine;
import com.lorlania.calls.sip.SipProbe;
import com.lorlania.calls.util.Permissions;
import com.lorlania.calls.util.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends BaseActivity {

    private EditText inputServer, inputExtension, inputPassword, inputDisplayName;
    private RadioGroup groupTransport;
    private TextView textTestResult;
    private Spinner spinnerLanguage;
    private SipConfigStore configStore;

    /**
     * A single-thread executor runs probe tasks one after another, so repeated taps on the test
     * button queue up instead of probing in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * The launcher is registered as a field initializer so it exists before the activity starts,
     * as the result API requires. The callback ignores the grant map and always goes on to
     * saveAndRegister, so registration is attempted even when a permission was denied.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> saveAndRegister());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setUpTopBar(getString(R.string.settings_title));

        configStore = new SipConfigStore(this);
        inputServer = findViewById(R.id.inputServer);
        inputExtension = findViewById(R.id.inputExtension);
        inputPassword = findViewById(R.id.inputPassword);
        inputDisplayName = findViewById(R.id.inputDisplayName);
        groupTransport = findViewById(R.id.groupTransport);
        textTestResult = findViewById(R.id.textTestResult);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);

        fillFromConfig();
        setUpLanguageSpinner();

        findViewById(R.id.btnTestServer).setOnClickListener(v -> testServer());
        findViewById(R.id.btnSave).setOnClickListener(v -> onSaveClicked());
        // Unregistering marks the stored account as disabled and sends the unregister action. The
        // saved server, extension and password are left in place.
        findViewById(R.id.btnUnregister).setOnClickListener(v -> {
            configStore.setEnabled(false);
            CallService.send(this, CallService.ACTION_UNREGISTER);
            toast(getString(R.string.toast_unregistered));
        });
        findViewById(R.id.btnBattery).setOnClickListener(v -> openBatterySettings());

        TextView version = findViewById(R.id.textVersion);
        if (version != null) {
            // The engine version is added on a second line only when the engine reports a
            // non-null, non-empty string.
            String coreVersion = SipEngine.get().coreVersion();
            String line = getString(R.string.settings_version, "1.0.0");
            if (coreVersion != null && !coreVersion.isEmpty()) {
                line = line + "\n" + getString(R.string.settings_sip_engine, coreVersion);
            }
            version.setText(line);
        }
    }

    @Override
    protected void onDestroy() {
        // Lets a probe already running finish, then ends the worker thread with this screen.
        worker.shutdown();
        super.onDestroy();
    }

    private void fillFromConfig() {
        SipConfig c = configStore.load();
        inputServer.setText(c.serverAddress);
        inputExtension.setText(c.extension);
        inputPassword.setText(c.password);
        inputDisplayName.setText(c.displayName);
        // Any transport other than "tcp" or "tls", including null, selects UDP.
        if ("tcp".equals(c.transport)) ((RadioButton) findViewById(R.id.radioTcp)).setChecked(true);
        else if ("tls".equals(c.transport)) ((RadioButton) findViewById(R.id.radioTls)).setChecked(true);
        else ((RadioButton) findViewById(R.id.radioUdp)).setChecked(true);
    }

    private void setUpLanguageSpinner() {
        String[] labels = {
                getString(R.string.settings_language_system),
                getString(R.string.settings_language_arabic),
                getString(R.string.settings_language_english),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapter);

        String lang = Prefs.language(this);
        // Stored codes map to spinner positions in label order: "ar" gives 1, "en" gives 2, and
        // anything else, such as "system", gives 0.
        int index = Prefs.LANGUAGE_ARABIC.equals(lang) ? 1 : Prefs.LANGUAGE_ENGLISH.equals(lang) ? 2 : 0;
        spinnerLanguage.setSelection(index);

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                String selected = pos == 1 ? Prefs.LANGUAGE_ARABIC
                        : pos == 2 ? Prefs.LANGUAGE_ENGLISH : Prefs.LANGUAGE_SYSTEM;
                // The spinner can report the selection set above as if the user had chosen it.
                // Comparing with the stored value means only a real change is saved and triggers
                // recreate(), so the activity does not recreate itself over and over.
                if (!selected.equals(Prefs.language(SettingsActivity.this))) {
                    Prefs.setLanguage(SettingsActivity.this, selected);
                    recreate();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
    }

    private SipConfig readConfig() {
        SipConfig c = new SipConfig();
        c.serverAddress = inputServer.getText().toString().trim();
        c.extension = inputExtension.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of the credential.
        c.password = inputPassword.getText().toString();
        c.displayName = inputDisplayName.getText().toString().trim();
        int id = groupTransport.getCheckedRadioButtonId();
        if (id == R.id.radioTcp) c.transport = "tcp";
        else if (id == R.id.radioTls) c.transport = "tls";
        else c.transport = "udp";
        return c;
    }

    private void testServer() {
        SipConfig c = readConfig();
        SipConfig.Error err = c.validate();
        // Only server-address errors stop the test. An empty extension or password still allows
        // probing, because the probe uses only the address and transport.
        if (err == SipConfig.Error.SERVER_EMPTY || err == SipConfig.Error.SERVER_INVALID) {
            showTestResult(getString(err == SipConfig.Error.SERVER_EMPTY
                    ? R.string.error_server_empty : R.string.test_bad_address), false);
            return;
        }
        // Passing null for success shows the "running" text in the neutral colour.
        showTestResult(getString(R.string.test_running), null);
        worker.execute(() -> {
            // The blocking probe, with a 3000 ms timeout, runs on the worker thread. Its result is
            // shown through runOnUiThread because views may only be touched on the main thread.
            SipProbe.Result result = SipProbe.probe(c.serverAddress, c.transport, 3000);
            runOnUiThread(() -> {
                switch (result) {
                    case REACHABLE: showTestResult(getString(R.string.test_ok), true); break;
                    case UNKNOWN_HOST: showTestResult(getString(R.string.test_unknown_host), false); break;
                    case BAD_ADDRESS: showTestResult(getString(R.string.test_bad_address), false); break;
                    // Any other result, such as no reply within the timeout, shows the "no
                    // response" message.
                    default: showTestResult(getString(R.string.test_no_response), false); break;
                }
            });
        });
    }

    private void showTestResult(String text, Boolean success) {
        textTestResult.setVisibility(View.VISIBLE);
        textTestResult.setText(text);
        // The colour has three states: null gives secondary text (in progress), true gives the
        // success colour and false gives the error colour.
        int color = success == null ? R.color.text_secondary
                : success ? R.color.success : R.color.error;
        textTestResult.setTextColor(getColorCompat(color));
    }

    private int getColorCompat(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    private void onSaveClicked() {
        SipConfig c = readConfig();
        SipConfig.Error err = c.validate();
        if (err != SipConfig.Error.OK) {
            toast(getString(messageFor(err)));
            return;
        }
        // The account is stored and enabled before any permission prompt, so it is kept even if
        // the user leaves during the prompt.
        configStore.save(c);
        configStore.setEnabled(true);

        boolean needMic = !Permissions.hasMicrophone(this);
        boolean needNotif = !Permissions.hasNotifications(this);
        if (needMic || needNotif) {
            List<String> req = new ArrayList<>();
            if (needMic) req.add(android.Manifest.permission.RECORD_AUDIO);
            // Notification permission can only be requested at runtime from API 33. On older
            // releases, a missing notification permission on its own leaves req empty, and the
            // flow falls through to saveAndRegister.
            if (needNotif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                req.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!req.isEmpty()) {
                // The return hands control to the launcher callback, which continues the flow once
                // the user answers.
                permissionLauncher.launch(req.toArray(new String[0]));
                return;
            }
        }
        saveAndRegister();
    }

    private void saveAndRegister() {
        // The form is read again because the permission callback receives no config. If the form
        // no longer validates, the method returns without any message.
        SipConfig c = readConfig();
        if (c.validate() != SipConfig.Error.OK) return;
        configStore.save(c);
        configStore.setEnabled(true);
        // Registration is only requested here. finish() closes the screen without waiting for the
        // outcome.
        CallService.start(this);
        CallService.send(this, CallService.ACTION_REGISTER);
        toast(getString(R.string.toast_saved));
        finish();
    }

    private int messageFor(SipConfig.Error err) {
        switch (err) {
            case SERVER_EMPTY: return R.string.error_server_empty;
            case SERVER_INVALID: return R.string.error_server_invalid;
            case EXTENSION_EMPTY: return R.string.error_extension_empty;
            case EXTENSION_INVALID: return R.string.error_extension_invalid;
            case PASSWORD_EMPTY: return R.string.error_password_empty;
            default: return R.string.toast_saved;
        }
    }

    private void openBatterySettings() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // If the app is already exempt from battery optimisation, only a help toast is shown
            // instead of opening the request again.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                toast(getString(R.string.settings_battery_help));
                return;
            }
            // The first attempt asks for a per-app exemption. If that throws, the general
            // battery-optimisation list is opened instead, and if that also fails, the help text
            // is shown.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable t) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Throwable t2) {
                toast(getString(R.string.settings_battery_help));
            }
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
