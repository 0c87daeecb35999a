/*
 * Shows a ringing call over the lock screen and passes the user's choice to CallService as action
 * strings. The caller number comes from the launch intent, or from the engine snapshot when the
 * intent has none. It is redrawn from the engine on every resume and on every INCOMING update.
 * While resumed the screen listens to SipEngine and closes once the call is no longer INCOMING.
 * When the new state is CONNECTED or DIALING, it opens InCallActivity first.
 */
package com.lorlania.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipEngine;

/**
 * Incoming call screen: shows the caller's name (matched against the stored
 * extensions) or number, the "Incoming call" status, and Answer / Decline
 * buttons.
 *
 * <p>Answer and decline are delegated to {@link CallService}. Declining
 * finishes the Activity; answering opens the in-call screen.</p>
 */
public class IncomingCallActivity extends BaseActivity implements SipEngine.Listener {

    private SipEngine engine;
    private ExtensionStore extensionStore;
    private TextView callerName;
    private TextView callerNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        // Show over the lock screen, wake the display and keep it on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        engine = SipEngine.get();
        extensionStore = new ExtensionStore(this);
        callerName = findViewById(R.id.callerName);
        callerNumber = findViewById(R.id.callerNumber);

        // The intent extra is read first; when it is absent, the engine's current call number is
        // used instead.
        String number = getIntent().getStringExtra(CallService.EXTRA_NUMBER);
        if (number == null) {
            number = engine.callSnapshot().number;
        }
        show(number);

        View answer = findViewById(R.id.btnAnswer);
        answer.setOnClickListener(v -> {
            // The in-call screen opens right after ANSWER is sent, without waiting for a snapshot
            // that confirms the answer.
            CallService.send(this, CallService.ACTION_ANSWER);
            startActivity(new Intent(this, InCallActivity.class));
            finish();
        });

        View decline = findViewById(R.id.btnDecline);
        decline.setOnClickListener(v -> {
            CallService.send(this, CallService.ACTION_DECLINE);
            finish();
        });
    }

    /**
     * Renders the caller. When the number matches a stored extension, the
     * extension name is the primary label and the number is shown beneath it;
     * otherwise the number itself is the primary label.
     */
    private void show(String number) {
        // A null number skips the store lookup, and a null or empty number is shown with the
        // unknown-caller label.
        String extensionName = number == null ? null : extensionStore.nameFor(number);
        if (extensionName != null && !extensionName.isEmpty()) {
            callerName.setText(extensionName);
            // The number is passed as the format argument of the call-from string resource.
            callerNumber.setText(getString(R.string.incoming_call_from, number));
        } else {
            callerName.setText(number == null || number.isEmpty()
                    ? getString(R.string.incoming_unknown) : number);
            callerNumber.setText(R.string.incoming_call);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.addListener(this);
        // If the call is no longer ringing (e.g. canceled remotely), close this screen.
        SipEngine.CallSnapshot snap = engine.callSnapshot();
        // Any state other than INCOMING closes this screen, covering changes that happened while
        // it was paused and sent no callback here.
        if (snap.state != SipEngine.CallUiState.INCOMING) {
            finish();
            return;
        }
        // Redraws from the engine so any change in the number since creation is picked up.
        show(snap.number);
    }

    @Override
    protected void onPause() {
        engine.removeListener(this);
        super.onPause();
    }

    @Override
    public void onCallChanged(SipEngine.CallSnapshot snapshot) {
        if (snapshot.state == SipEngine.CallUiState.INCOMING) {
            show(snapshot.number);
            return;
        }
        // Answered/ended/canceled elsewhere -> leave the ringing screen.
        if (snapshot.state == SipEngine.CallUiState.CONNECTED
                || snapshot.state == SipEngine.CallUiState.DIALING) {
            startActivity(new Intent(this, InCallActivity.class));
        }
        finish();
    }

    @Override
    public void onRegistrationChanged(SipEngine.RegistrationStatus status) {
        // Not relevant while ringing.
    }
}
