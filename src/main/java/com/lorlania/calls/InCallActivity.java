/*
 * Renders the engine's current call and forwards user controls as action strings to CallService
 * instead of changing the engine directly. While resumed it listens to SipEngine and runs a
 * one-second ticker on the main thread. Both start in onResume and stop in onPause, so nothing
 * updates the views in the background. Each snapshot redraws the name, state text, error line,
 * control highlights and timer, and a snapshot that is not active closes the screen. The timer
 * always reads a fresh engine snapshot and the wall clock, not the snapshot passed in.
 */
package com.lorlania.calls;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorlania.calls.call.CallLogFormatter;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipEngine;
import com.lorlania.calls.util.ErrorMessages;

/**
 * Active / outgoing call screen: counterpart name + number, call state,
 * a running call timer, a control grid (mute, speaker, hold, Bluetooth when
 * available), and an End-call button.
 *
 * <p>The in-call controls are forwarded to {@link CallService}, while this
 * Activity subscribes to {@link SipEngine} state updates purely for rendering.</p>
 */
public class InCallActivity extends BaseActivity implements SipEngine.Listener {

    private SipEngine engine;
    private ExtensionStore extensionStore;
    /**
     * Bound to the main looper, so ticker runs touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView peerName;
    private TextView peerNumber;
    private TextView stateText;
    private TextView timerText;
    private TextView errorText;
    private ImageButton btnMute;
    private ImageButton btnSpeaker;
    private ImageButton btnHold;
    private ImageButton btnBluetooth;
    private View boxBluetooth;
    private TextView labelMute;
    private TextView labelSpeaker;
    private TextView labelHold;

    /** Ticks the live call timer once per second. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            renderTimer();
            // Reschedules itself every second; the chain stops only when onPause removes the
            // callback, so a single post in onResume keeps it running.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);
        // Keep the screen on while in a call so it never sleeps mid-conversation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        engine = SipEngine.get();
        extensionStore = new ExtensionStore(this);

        peerName = findViewById(R.id.callPeerName);
        peerNumber = findViewById(R.id.callPeerNumber);
        stateText = findViewById(R.id.callState);
        timerText = findViewById(R.id.callTimer);
        errorText = findViewById(R.id.callError);
        btnMute = findViewById(R.id.btnMute);
        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnHold = findViewById(R.id.btnHold);
        btnBluetooth = findViewById(R.id.btnBluetooth);
        boxBluetooth = findViewById(R.id.boxBluetooth);
        labelMute = findViewById(R.id.labelMute);
        labelSpeaker = findViewById(R.id.labelSpeaker);
        labelHold = findViewById(R.id.labelHold);

        // Controls only send an action; the button look changes later, when render receives the
        // engine's resulting snapshot.
        btnMute.setOnClickListener(v -> CallService.send(this, CallService.ACTION_TOGGLE_MUTE));
        btnSpeaker.setOnClickListener(v -> CallService.send(this, CallService.ACTION_TOGGLE_SPEAKER));
        btnHold.setOnClickListener(v -> CallService.send(this, CallService.ACTION_TOGGLE_HOLD));
        btnBluetooth.setOnClickListener(v -> CallService.send(this, CallService.ACTION_TOGGLE_BLUETOOTH));

        // End-call is available regardless of call state.
        findViewById(R.id.btnEnd).setOnClickListener(v -> {
            // The screen finishes at once, without waiting for a snapshot confirming the call
            // ended.
            CallService.send(this, CallService.ACTION_HANGUP);
            finish();
        });

        // Bluetooth control only appears when the engine reports a Bluetooth device.
        if (engine.hasBluetoothDevice()) {
            boxBluetooth.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener and ticker are attached before the active check; if the call has already
        // ended the activity finishes, and the onPause that follows detaches both again.
        engine.addListener(this);
        handler.post(ticker);

        SipEngine.CallSnapshot snap = engine.callSnapshot();
        // Covers a call that ended while this screen was paused, since no callback reached it
        // then.
        if (!snap.isActive()) {
            finish();
            return;
        }
        render(snap);
    }

    @Override
    protected void onPause() {
        engine.removeListener(this);
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    public void onRegistrationChanged(SipEngine.RegistrationStatus status) {
        // Not relevant to the in-call UI beyond call state; ignored here.
    }

    @Override
    public void onCallChanged(SipEngine.CallSnapshot snapshot) {
        if (!snapshot.isActive()) {
            // Call ended -> close this screen.
            finish();
            return;
        }
        render(snapshot);
    }

    private void render(SipEngine.CallSnapshot s) {
        // A non-empty stored name becomes the main label with the number shown beneath it;
        // otherwise the number is the main label and the separate number line is hidden so it is
        // not shown twice.
        String ext = extensionStore.nameFor(s.number);
        peerName.setText(ext != null && !ext.isEmpty() ? ext : s.number);
        peerNumber.setText(s.number);
        peerNumber.setVisibility(ext != null && !ext.isEmpty() ? View.VISIBLE : View.GONE);

        // Any state not listed, including connected, shows the connected text; ERROR shows the
        // ended text, with its cause in the error line below.
        switch (s.state) {
            case DIALING:
                stateText.setText(R.string.call_state_dialing);
                break;
            case RINGING:
                stateText.setText(R.string.call_state_ringing);
                break;
            case HELD:
                stateText.setText(R.string.call_state_held);
                break;
            case ERROR:
                stateText.setText(R.string.call_state_ended);
                break;
            default:
                stateText.setText(R.string.call_state_connected);
                break;
        }

        if (s.state == SipEngine.CallUiState.ERROR) {
            errorText.setVisibility(View.VISIBLE);
            // ErrorMessages.forCall maps the cause to a string resource id, which getString
            // resolves here.
            errorText.setText(getString(ErrorMessages.forCall(s.errorCause)));
        } else {
            errorText.setVisibility(View.GONE);
        }

        // Mute control.
        btnMute.setImageResource(s.muted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        btnMute.setBackgroundResource(s.muted ? R.drawable.bg_control_active : R.drawable.bg_control);
        labelMute.setText(s.muted ? R.string.incall_unmute : R.string.incall_mute);

        // Speaker control.
        btnSpeaker.setBackgroundResource(s.speaker ? R.drawable.bg_control_active : R.drawable.bg_control);
        labelSpeaker.setText(s.speaker ? R.string.incall_speaker_off : R.string.incall_speaker);

        // Hold control.
        btnHold.setImageResource(s.held ? R.drawable.ic_play : R.drawable.ic_pause);
        btnHold.setBackgroundResource(s.held ? R.drawable.bg_control_active : R.drawable.bg_control);
        labelHold.setText(s.held ? R.string.incall_resume : R.string.incall_hold);

        // Bluetooth control.
        btnBluetooth.setBackgroundResource(s.bluetooth ? R.drawable.bg_control_active : R.drawable.bg_control);

        // Updates the timer at once on each snapshot instead of waiting up to a second for the
        // ticker.
        renderTimer();
    }

    private void renderTimer() {
        SipEngine.CallSnapshot s = engine.callSnapshot();
        // A connectedAt of zero or less means the call has not connected yet, so the timer is left
        // blank.
        if (s.connectedAt <= 0) {
            timerText.setText("");
            return;
        }
        // Elapsed whole seconds since connection, truncated. For example, a connectedAt 65,400 ms
        // in the past gives 65, which is passed to formatDuration.
        int seconds = (int) ((System.currentTimeMillis() - s.connectedAt) / 1000L);
        timerText.setText(CallLogFormatter.formatDuration(seconds));
    }
}
