/*
 * Wraps one Linphone Core as a process-wide singleton that registers a single SIP account and
 * handles audio calls, turning SDK events into a RegistrationStatus and a CallSnapshot for the UI.
 * Callers run start, then configure, then register, and must keep calling iterate, because
 * auto-iteration is off and SDK callbacks fire only inside it. Every change goes through
 * publishRegistration or publishCall, which store the value and post it to a copy of the listener
 * list on the main looper. A delayed runnable on the same handler turns a registration still
 * REGISTERING after twenty seconds into FAILED. stop tears everything down and publishes reset
 * state.
 */
package com.lorlania.calls.sip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlania.calls.audio.AudioRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.AVPFMode;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.Transports;

/**
 * The single instance of the embedded Linphone {@link Core}.
 *
 *  - The core is not auto-iterated: {@link #iterate()} is the only method that drives the engine.
 *  - A "start -> configure -> register -> stop" lifecycle:
 *      stop()  terminates calls, stops the core and resets the published state.
 *  - Listener callbacks are dispatched on the main thread so the UI can touch them without
 *    switching threads itself.
 *  - The SDK core calls are wrapped in try/catch: an edge-case engine error must not crash the caller.
 */
public final class SipEngine {

    /**
     * Also handed to Factory.setDebugMode as the SDK log tag.
     */
    private static final String TAG = "SipEngine";

    /** Maximum time we wait for the REGISTERED state after refreshRegisters(). */
    private static final long REGISTRATION_TIMEOUT_MS = 20_000L;

    /** The state reported to the UI, without exposing Linphone internals. */
    public enum RegState { NOT_CONFIGURED, REGISTERING, REGISTERED, FAILED, UNREGISTERED, NO_NETWORK }

    /** Immutable view of the current registration for the UI. */
    public static final class RegistrationStatus {
        public final RegState state;
        /**
         * Never null: the constructor replaces null with an empty string.
         */
        public final String detail;                    // Technical info readable by the operator (host, SIP 401, ...)
        /**
         * Never null: the constructor substitutes Cause.NONE.
         */
        public final RegistrationErrorMapper.Cause cause;

        /**
         * Normalises nulls so listeners need no checks; for example new RegistrationStatus(FAILED,
         * null, null) yields detail "" and cause NONE.
         */
        public RegistrationStatus(RegState state, String detail, RegistrationErrorMapper.Cause cause) {
            this.state = state;
            this.detail = detail == null ? "" : detail;
            this.cause = cause == null ? RegistrationErrorMapper.Cause.NONE : cause;
        }
    }

    /**
     * Many Call.State values collapse onto these in onCallStateChanged; IDLE, ENDED and ERROR are
     * the states isActive treats as inactive.
     */
    public enum CallUiState { IDLE, INCOMING, DIALING, RINGING, CONNECTED, HELD, ENDED, ERROR }

    /**
     * Mutable bag of call fields; the engine keeps its own instance and hands out only copies, so
     * a listener editing its snapshot cannot change engine state.
     */
    public static final class CallSnapshot {
        public CallUiState state = CallUiState.IDLE;
        public String number = "";
        public String displayName = "";
        public boolean incoming;
        public boolean muted;
        public boolean speaker;
        public boolean bluetooth;
        public boolean held;
        /**
         * Set once, on the first Connected or StreamsRunning event, and reset to 0 on End,
         * Released or Error, so held time counts toward the duration.
         */
        public long connectedAt;          // epoch ms when it became CONNECTED (0 = never)
        /**
         * Whole seconds, truncated: connected at 10_000 ms and ended at 72_999 ms gives 62.
         */
        public int durationSeconds;        // filled in when the call ends
        /**
         * Filled only when the state becomes ERROR.
         */
        public RegistrationErrorMapper.Cause errorCause = RegistrationErrorMapper.Cause.NONE;
        public String errorDetail = "";

        /**
         * True for INCOMING, DIALING, RINGING, CONNECTED and HELD.
         */
        public boolean isActive() {
            return state != CallUiState.IDLE && state != CallUiState.ENDED && state != CallUiState.ERROR;
        }
        /**
         * Field-by-field copy; every field is a primitive, a String or an enum constant, so the
         * copy shares nothing mutable with the original.
         */
        public CallSnapshot copy() {
            CallSnapshot c = new CallSnapshot();
            c.state = state;
            c.number = number;
            c.displayName = displayName;
            c.incoming = incoming;
            c.muted = muted;
            c.speaker = speaker;
            c.bluetooth = bluetooth;
            c.held = held;
            c.connectedAt = connectedAt;
            c.durationSeconds = durationSeconds;
            c.errorCause = errorCause;
            c.errorDetail = errorDetail;
            return c;
        }
    }

    /**
     * Published changes arrive on the main thread; only the replay inside addListener runs on the
     * caller's thread.
     */
    public interface Listener {
        void onRegistrationChanged(RegistrationStatus status);
        void onCallChanged(CallSnapshot snapshot);
    }

    /**
     * Created lazily without a Context; start supplies one later.
     */
    private static SipEngine instance;

    /**
     * Class-level synchronization makes two threads racing on the first call receive the same
     * instance.
     */
    public static synchronized SipEngine get() {
        if (instance == null) instance = new SipEngine();
        return instance;
    }

    /**
     * Carries both listener dispatch and the registration timeout, so removeCallbacks can cancel
     * the timeout from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by lock; publishers copy it under the lock and iterate the copy outside, so a
     * listener may add or remove itself during a callback.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Guards only the listener list; the other fields are not accessed under it.
     */
    private final Object lock = new Object();

    /**
     * Null before start, after stop, or when start threw; most methods return early on null.
     */
    private Core core;
    /**
     * Set by configure and cleared by stop; register refuses to proceed while it is null.
     */
    private SipConfig config;
    /**
     * Null before start; passed to AudioRouter by the audio-route methods.
     */
    private Context appContext;

    /**
     * Last published status; NOT_CONFIGURED is what a listener added before start receives.
     */
    private RegistrationStatus registration = new RegistrationStatus(RegState.NOT_CONFIGURED, "",
            RegistrationErrorMapper.Cause.NONE);
    /**
     * The engine's own snapshot; onCallStateChanged starts from a copy of it, so held, muted and
     * connectedAt carry across SDK events.
     */
    private CallSnapshot call = new CallSnapshot();
    /**
     * Set by dial, by every call-state callback and by iterate; cleared on End, Released, Error
     * and stop. answer, decline and hangup fall back to core.getCurrentCall() when it is null.
     */
    private Call activeCall;            // handle SDK
    /**
     * speakerOn and bluetoothOn exclude each other: turning one on clears the other. A call's
     * End, Released or Error clears both, as the service then returns the audio to the earpiece;
     * stop does not reset them.
     */
    private boolean speakerOn;
    private boolean bluetoothOn;

    /**
     * One stored Runnable, so removeCallbacks matches exactly the pending post; a fresh method
     * reference each time would not be the same object.
     */
    private final Runnable registrationTimeout = this::onRegistrationTimeout;

    /**
     * Private so get() is the only way to obtain the engine.
     */
    private SipEngine() { }

    // ---------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------

    public void addListener(Listener l) {
        // The contains check keeps one entry per listener, but the replay below still runs on
        // every call.
        synchronized (lock) {
            if (!listeners.contains(l)) listeners.add(l);
        }
        // Sends the current state at once, so the listener starts in step.
        l.onRegistrationChanged(registration);
        // The registration status has only final fields and is passed directly, while the call
        // snapshot is copied.
        l.onCallChanged(call.copy());
    }

    public void removeListener(Listener l) {
        // Removing an unknown listener does nothing; a dispatch already posted with an older copy
        // of the list can still reach it once.
        synchronized (lock) { listeners.remove(l); }
    }

    public RegistrationStatus registrationStatus() { return registration; }

    /**
     * A copy, so the caller cannot alter the engine's snapshot.
     */
    public CallSnapshot callSnapshot() { return call.copy(); }

    /**
     * Returns the engine's copy, not the object passed to configure; null before configure and
     * after stop.
     */
    public SipConfig config() { return config; }

    public boolean isRegistered() { return registration.state == RegState.REGISTERED; }

    /**
     * Also false when start failed, since the catch resets core to null.
     */
    public boolean isStarted() { return core != null; }

    // ---------------------------------------------------------------------
    // Core lifecycle
    // ---------------------------------------------------------------------

    /**
     * Creates and starts the core.
     * No AOR is registered until configure()+register() is called.
     */
    public synchronized void start(Context context) {
        // A second start while running is ignored, including its context argument.
        if (core != null) return;
        // Uses the application context so the singleton never holds an Activity.
        appContext = context.getApplicationContext();
        try {
            Factory factory = Factory.instance();
            factory.setDebugMode(false, TAG);
            factory.setCacheDir(appContext.getCacheDir().getAbsolutePath());
            factory.setDataDir(appContext.getFilesDir().getAbsolutePath());
            // The config and data directories share filesDir.
            factory.setConfigDir(appContext.getFilesDir().getAbsolutePath());

            // No config file nor factory config: the account is set through configure().
            core = factory.createCore(null, null, appContext);
            // User-agent name and version the core sends in its SIP messages.
            core.setUserAgent("LorlaNia Calls", "1.0");
            // Marks the network up at once; register and onNetworkAvailable repeat this.
            core.setNetworkReachable(true);

            // Audio only.
            core.setVideoCaptureEnabled(false);
            core.setVideoDisplayEnabled(false);
            // Echo cancellation stays on for audio.
            core.setEchoCancellationEnabled(true);

            // No SRTP.
            core.setMediaEncryption(MediaEncryption.None);
            // Encryption None and not mandatory, so calls run without SRTP.
            core.setMediaEncryptionMandatory(false);

            // Caps concurrent calls at two.
            core.setMaxCalls(2);
            // The core is driven manually through iterate().
            core.setAutoIterateEnabled(false);
            // No core ringtone: keeps the ringtone in our hands.
            try {
                // In its own try so an SDK that rejects a null ring file does not abort the whole
                // start.
                core.setRing(null);
                core.setRingback(null);
            } catch (Throwable ignored) { }

            // UDP and TCP share one port number; TLS uses a separate one.
            Transports transports = factory.createTransports();
            transports.setUdpPort(ServerAddressParser.DEFAULT_UDP_TCP_PORT);
            transports.setTcpPort(ServerAddressParser.DEFAULT_UDP_TCP_PORT);
            transports.setTlsPort(ServerAddressParser.DEFAULT_TLS_PORT);
            core.setTransports(transports);

            // Must follow createCore, because it reads the core's payload types.
            enableAudioCodecs();

            // Registered before core.start() so the earliest registration and call events reach
            // CoreListener.
            core.addListener(new CoreListener());
            core.start();
            Log.i(TAG, "Linphone core started, version " + core.getVersion());
        } catch (Throwable t) {
            Log.e(TAG, "Could not start the SIP core", t);
            // Resetting core makes isStarted false and makes later calls return early; the
            // published detail reads like "engine: NullPointerException".
            core = null;
            publishRegistration(new RegistrationStatus(RegState.FAILED, "engine: " + t.getClass().getSimpleName(),
                    RegistrationErrorMapper.Cause.UNKNOWN));
        }
    }

    /**
     * Enables only the audio codecs listed below and disables all the others.
     */
    private void enableAudioCodecs() {
        try {
            // Walks every audio payload type the core knows, enabling or disabling each one.
            for (PayloadType pt : core.getAudioPayloadTypes()) {
                // Lower-cased with Locale.US so locale case rules cannot break the match; a null
                // MIME type becomes "" and is disabled.
                String mime = pt.getMimeType() == null ? "" : pt.getMimeType().toLowerCase(Locale.US);
                boolean enable = mime.equals("pcmu")        // G.711 u-law
                        || mime.equals("pcma")              // G.711 A-law
                        || mime.equals("g722")              // wideband
                        || mime.equals("opus")
                        || mime.equals("telephone-event")   // DTMF/RFC 4733
                        || mime.equals("g729");
                // Called for every entry, so anything outside the six listed types is switched
                // off.
                pt.enable(enable);
            }
        } catch (Throwable t) {
            // A failure partway through leaves the entries already visited changed.
            Log.w(TAG, "Could not set audio codecs", t);
        }
    }

    /** Terminates all calls, stops the core and resets the published state. */
    public synchronized void stop() {
        // Cancelled first so the timeout cannot publish FAILED after the UNREGISTERED below.
        mainHandler.removeCallbacks(registrationTimeout);
        if (core != null) {
            // Calls are terminated before the core stops; each step has its own try so a failing
            // terminate still lets stop run.
            try { core.terminateAllCalls(); } catch (Throwable ignored) { }
            try {
                core.stop();
            } catch (Throwable t) {
                Log.w(TAG, "core stop failed", t);
            }
            // Cleared even when core.stop() threw.
            core = null;
        }
        activeCall = null;
        config = null;
        // Published unconditionally, also when the core was never started.
        publishRegistration(new RegistrationStatus(RegState.UNREGISTERED, "", RegistrationErrorMapper.Cause.NONE));
        // A fresh snapshot, so listeners see IDLE with empty number and flags.
        publishCall(new CallSnapshot());
    }

    /**
     * Drives the SDK one step.
     * Also re-syncs the reference to the current call.
     */
    public void iterate() {
        // Reads the field once so a concurrent stop cannot null it partway through this method.
        Core c = core;
        if (c == null) return;
        try {
            // CoreListener callbacks run inside this call, on the thread calling iterate.
            c.iterate();
        } catch (Throwable t) {
            Log.w(TAG, "iterate failed", t);
        }
        // Re-syncs the reference to the current call, a safety net if a state callback was missed.
        Call current = c.getCurrentCall();
        // Only replaces the reference when a current call exists; a null current call never clears
        // activeCall.
        if (current != null && current != activeCall) activeCall = current;
    }

    public String coreVersion() {
        // Returns "" both before start and if the SDK call throws.
        try { return core != null ? core.getVersion() : ""; } catch (Throwable t) { return ""; }
    }

    // ---------------------------------------------------------------------
    // Configure + register
    // ---------------------------------------------------------------------

    /**
     * Pushes the new config to the core and sets up the account (proxy + auth info).
     * register() starts the registration and tracks its progress/errors.
     */
    public void configure(SipConfig config) {
        // Local read for the same reason as in iterate; before start the new config is discarded.
        Core c = core;
        if (c == null) return;
        // Keeps the result of config.copy(), while the rest of this method reads the argument
        // itself.
        this.config = config.copy();
        try {
            c.clearProxyConfig();
            // Clearing first makes a repeated configure replace the account instead of adding a
            // second one.
            c.clearAllAuthInfo();

            ServerAddressParser.Result parsed = ServerAddressParser.parse(config.serverAddress, config.transport);
            // A transport found by the parser wins; otherwise config.transport is used.
            String transport = parsed.transport != null ? parsed.transport : config.transport;

            // Credentials are keyed by the extension as username and by the parsed host as domain,
            // with realm left null.
            AuthInfo auth = Factory.instance().createAuthInfo(
                    config.extension,   // username
                    null,               // userid
                    config.password,
                    null,               // ha1
                    null,               // realm
                    parsed.host);
            c.addAuthInfo(auth);

            ProxyConfig proxy = c.createProxyConfig();
            // If createAddress returns null, the proxy gets no identity and no error is reported.
            Address identity = Factory.instance().createAddress(config.identityUri());
            if (identity != null) {
                // The display name is applied only when it is non-blank, and then trimmed.
                if (config.displayName != null && !config.displayName.trim().isEmpty()) {
                    identity.setDisplayName(config.displayName.trim());
                }
                proxy.setIdentityAddress(identity);
            }
            // For example host h, port 5070 and transport tcp give sip:h:5070;transport=tcp.
            proxy.setServerAddr("sip:" + config.uriHost() + ":" + parsed.port + ";transport=" + transport);
            proxy.setRegisterEnabled(true);
            // Registration lifetime of 3600 seconds.
            proxy.setExpires(3600);
            // No AVPF, no push, no NAT policy.
            proxy.setAvpfMode(AVPFMode.Disabled);
            proxy.setPushNotificationAllowed(false);
            proxy.setNatPolicy(null);

            // unregister later reads this default proxy back.
            c.setDefaultProxyConfig(proxy);
            Log.i(TAG, "Configured proxy " + parsed.host + ":" + parsed.port
                    + "/" + transport + " identity " + config.identityUri());
        } catch (Throwable t) {
            Log.e(TAG, "configure failed", t);
            // Detail is prefixed with "config: " and followed by the exception message.
            publishRegistration(new RegistrationStatus(RegState.FAILED, "config: " + t.getMessage(),
                    RegistrationErrorMapper.Cause.UNKNOWN));
        }
    }

    /** Register on the network (refreshRegisters). The result comes from onRegistrationStateChanged. */
    public void register() {
        // Needs both a started core and a configuration; otherwise it reports NOT_CONFIGURED.
        if (core == null || config == null) {
            publishRegistration(new RegistrationStatus(RegState.NOT_CONFIGURED, "", RegistrationErrorMapper.Cause.NONE));
            return;
        }
        // REGISTERING goes out before the SDK call, with the configured host as detail.
        publishRegistration(new RegistrationStatus(RegState.REGISTERING, config.host(), RegistrationErrorMapper.Cause.NONE));
        try {
            core.setNetworkReachable(true);
            // Only starts the exchange; the outcome arrives in onRegistrationStateChanged during
            // iterate.
            core.refreshRegisters();
            mainHandler.removeCallbacks(registrationTimeout);
            // Removing before posting keeps a single timeout pending, so repeated register calls
            // restart the twenty-second window.
            mainHandler.postDelayed(registrationTimeout, REGISTRATION_TIMEOUT_MS);
        } catch (Throwable t) {
            Log.e(TAG, "register failed", t);
            // The timeout is not armed when the refresh throws.
            publishRegistration(new RegistrationStatus(RegState.FAILED, t.getMessage(),
                    RegistrationErrorMapper.Cause.UNKNOWN));
        }
    }

    /** Disables registration on the default proxy and reports UNREGISTERED. */
    public void unregister() {
        // Cancelled first so a pending timeout cannot turn the UNREGISTERED below into FAILED.
        mainHandler.removeCallbacks(registrationTimeout);
        Core c = core;
        if (c != null) {
            try {
                ProxyConfig proxy = c.getDefaultProxyConfig();
                if (proxy != null) {
                    proxy.setRegisterEnabled(false);
                    // done() applies the disabled flag, and refreshRegisters then sends the
                    // change.
                    proxy.done(); // apply => unregister on the network
                    c.refreshRegisters();
                }
            } catch (Throwable t) {
                Log.w(TAG, "unregister failed", t);
            }
        }
        // Published at once without waiting for the SDK; a later Cleared callback publishes
        // UNREGISTERED again.
        publishRegistration(new RegistrationStatus(RegState.UNREGISTERED, "", RegistrationErrorMapper.Cause.NONE));
    }

    /** Reports a network change; re-registers when the network comes back. */
    public void onNetworkAvailable(boolean available) {
        // Losing the network only publishes NO_NETWORK; the core is not told, and a pending
        // timeout then does nothing because the state is no longer REGISTERING.
        if (!available) {
            publishRegistration(new RegistrationStatus(RegState.NO_NETWORK, "", RegistrationErrorMapper.Cause.NETWORK));
            return;
        }
        if (config != null && core != null) {
            // Without a configuration this branch is skipped and nothing is published.
            core.setNetworkReachable(true);
            // Registers again unless already registered.
            if (registration.state != RegState.REGISTERED) register();
        }
    }

    private void onRegistrationTimeout() {
        // Runs on the main thread after the delay and acts only while still REGISTERING;
        // REGISTERED, FAILED or NO_NETWORK leave it silent.
        if (registration.state == RegState.REGISTERING) {
            publishRegistration(new RegistrationStatus(RegState.FAILED, "timeout",
                    RegistrationErrorMapper.Cause.TIMEOUT));
        }
    }

    // ---------------------------------------------------------------------
    // Call control
    // ---------------------------------------------------------------------

    public void dial(String entered) {
        if (core == null) {
            // Every refusal publishes an ERROR snapshot with cause NONE; only a failing invite
            // uses UNKNOWN.
            publishCall(errorSnapshot("", RegistrationErrorMapper.Cause.NONE));
            return;
        }
        // An unregistered account is refused before any URI is built.
        if (!isRegistered()) {
            publishCall(errorSnapshot(entered, RegistrationErrorMapper.Cause.NONE));
            return;
        }
        String target;
        try {
            // Uses the configured host, or "" when there is no configuration.
            target = SipUriBuilder.dialTarget(entered, config != null ? config.uriHost() : "");
        } catch (SipUriBuilder.InvalidNumberException e) {
            publishCall(errorSnapshot(entered, RegistrationErrorMapper.Cause.NONE));
            return;
        }
        CallSnapshot snap = new CallSnapshot();
        // DIALING is published before the invite so the UI updates at once; later SDK events build
        // on this snapshot.
        snap.state = CallUiState.DIALING;
        // The shown number comes from the built target, not the raw input.
        snap.number = SipUriBuilder.displayNumber(target);
        snap.incoming = false;
        publishCall(snap);
        try {
            Address remote = Factory.instance().createAddress(target);
            activeCall = core.inviteAddress(remote);
        } catch (Throwable t) {
            Log.e(TAG, "invite failed", t);
            // Follows the DIALING already published, replacing it with ERROR.
            publishCall(errorSnapshot(entered, RegistrationErrorMapper.Cause.UNKNOWN));
        }
    }

    public void answer() {
        // Prefers the tracked call and falls back to the core's current call.
        Call c = activeCall != null ? activeCall : (core != null ? core.getCurrentCall() : null);
        if (c == null) return;
        try {
            // A failure is only logged; no state is published.
            c.accept();
        } catch (Throwable t) {
            Log.e(TAG, "answer failed", t);
        }
    }

    public void decline() {
        Call c = activeCall != null ? activeCall : (core != null ? core.getCurrentCall() : null);
        if (c == null) return;
        try {
            // Rejects the call with Reason.Declined; the resulting state arrives through
            // onCallStateChanged.
            c.decline(Reason.Declined);
        } catch (Throwable t) {
            Log.w(TAG, "decline failed", t);
        }
    }

    public void hangup() {
        Call c = activeCall != null ? activeCall : (core != null ? core.getCurrentCall() : null);
        if (c == null) return;
        try {
            c.terminate();
        } catch (Throwable t) {
            Log.w(TAG, "terminate failed", t);
        }
        // The transition to ENDED arrives via the Call.State callback.
    }

    public void setMuted(boolean muted) {
        try {
            // Mute is applied both to the core microphone and to the active call.
            if (core != null) core.setMicEnabled(!muted);
            if (activeCall != null) activeCall.setMicrophoneMuted(muted);
        } catch (Throwable t) {
            Log.w(TAG, "mute failed", t);
        }
        // The flag is updated even if the SDK threw, so the UI shows the requested state.
        call.muted = muted;
        // publishCall copies its argument, so passing the engine's own snapshot is fine.
        publishCall(call);
    }

    public void setHeld(boolean held) {
        try {
            if (activeCall != null) {
                if (held) activeCall.pause();
                else activeCall.resume();
            }
        } catch (Throwable t) {
            Log.w(TAG, "hold failed", t);
        }
        call.held = held;
        // Set before the SDK confirms; resuming always shows CONNECTED, and later Paused or
        // Resuming callbacks restate it.
        call.state = held ? CallUiState.HELD : CallUiState.CONNECTED;
        publishCall(call);
    }

    public void sendDtmf(char digit) {
        try {
            // Does nothing when no call is tracked.
            if (activeCall != null) activeCall.sendDtmf(digit);
        } catch (Throwable t) {
            Log.w(TAG, "dtmf failed", t);
        }
    }

    public void setSpeaker(boolean on) {
        speakerOn = on;
        call.speaker = on;
        // Enabling the speaker drops Bluetooth, so at most one of the two flags is true.
        if (on) { bluetoothOn = false; call.bluetooth = false; }
        // Turning the speaker off routes to the earpiece, not back to Bluetooth; core may be null
        // here before start.
        AudioRouter.apply(appContext, core, on ? AudioRouter.Route.SPEAKER : AudioRouter.Route.EARPIECE);
        publishCall(call);
    }

    public void setBluetooth(boolean on) {
        bluetoothOn = on;
        call.bluetooth = on;
        // Enabling Bluetooth drops the speaker, mirroring setSpeaker.
        if (on) { speakerOn = false; call.speaker = false; }
        AudioRouter.apply(appContext, core, on ? AudioRouter.Route.BLUETOOTH : AudioRouter.Route.EARPIECE);
        publishCall(call);
    }

    public boolean isSpeakerOn() { return speakerOn; }
    public boolean isBluetoothOn() { return bluetoothOn; }
    /**
     * Delegates to AudioRouter with the stored application context.
     */
    public boolean hasBluetoothDevice() { return AudioRouter.isBluetoothAvailable(appContext); }

    /** Copy of the audio devices known to the core (empty if the core is not started). */
    public List<AudioDevice> audioDevices() {
        // A new list on every call; the AudioDevice entries are the core's own objects.
        List<AudioDevice> out = new ArrayList<>();
        if (core != null) {
            try {
                // Errors from the SDK leave the list as filled so far.
                for (AudioDevice ad : core.getAudioDevices()) out.add(ad);
            } catch (Throwable ignored) { }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Helper
    // ---------------------------------------------------------------------

    private CallSnapshot errorSnapshot(String entered, RegistrationErrorMapper.Cause cause) {
        CallSnapshot snap = new CallSnapshot();
        snap.state = CallUiState.ERROR;
        // The number is formatted from the raw input, which may be empty.
        snap.number = SipUriBuilder.displayNumber(entered);
        snap.errorCause = cause;
        return snap;
    }

    private void publishRegistration(RegistrationStatus s) {
        // Stored on the calling thread before posting, so registrationStatus() sees the new value
        // before listeners do.
        registration = s;
        final List<Listener> snapshot;
        synchronized (lock) { snapshot = new ArrayList<>(listeners); }
        // Listeners run in registration order on the main thread.
        mainHandler.post(() -> {
            for (Listener l : snapshot) l.onRegistrationChanged(s);
        });
    }

    private void publishCall(CallSnapshot s) {
        call = s.copy();
        // Separate copies for storage and dispatch: later edits to the argument affect neither.
        final CallSnapshot copy = s.copy();
        final List<Listener> snapshot;
        synchronized (lock) { snapshot = new ArrayList<>(listeners); }
        mainHandler.post(() -> {
            for (Listener l : snapshot) l.onCallChanged(copy);
        });
    }

    // =====================================================================
    // CoreListener: maps SDK events to the published state.
    // =====================================================================

    private final class CoreListener extends CoreListenerStub {

        @Override
        public void onRegistrationStateChanged(Core c, ProxyConfig cfg, RegistrationState state, String message) {
            // Collects the SDK reason name and SIP code for the detail text and error mapping; a
            // throwing getter leaves them at "" and 0.
            String reasonName = "";
            int sipCode = 0;
            try {
                if (cfg != null && cfg.getErrorInfo() != null) {
                    reasonName = cfg.getErrorInfo().getReason() != null
                            ? cfg.getErrorInfo().getReason().name() : "";
                    sipCode = cfg.getErrorInfo().getProtocolCode();
                }
            } catch (Throwable ignored) { }
            String detail = message == null ? "" : message;
            // Message "Unauthorized" with code 401 gives "Unauthorized (SIP 401)"; an empty
            // message gives "SIP 401".
            if (sipCode != 0) detail = detail.isEmpty() ? "SIP " + sipCode : detail + " (SIP " + sipCode + ")";

            switch (state) {
                case Ok:
                    // A successful registration cancels the pending timeout.
                    mainHandler.removeCallbacks(registrationTimeout);
                    publishRegistration(new RegistrationStatus(RegState.REGISTERED, detail,
                            RegistrationErrorMapper.Cause.NONE));
                    break;
                case Progress:
                case Refreshing:
                    // A Refreshing event while REGISTERED does not downgrade the UI to
                    // REGISTERING.
                    if (registration.state != RegState.REGISTERED) {
                        publishRegistration(new RegistrationStatus(RegState.REGISTERING, detail,
                                RegistrationErrorMapper.Cause.NONE));
                    }
                    break;
                case Failed:
                    mainHandler.removeCallbacks(registrationTimeout);
                    publishRegistration(new RegistrationStatus(RegState.FAILED, detail,
                            RegistrationErrorMapper.map(reasonName, detail)));
                    break;
                case Cleared:
                case None:
                default:
                    // Cleared, None and any other state end the timeout and report UNREGISTERED.
                    mainHandler.removeCallbacks(registrationTimeout);
                    publishRegistration(new RegistrationStatus(RegState.UNREGISTERED, detail,
                            RegistrationErrorMapper.Cause.NONE));
                    break;
            }
        }

        @Override
        public void onCallStateChanged(Core c, Call sdkCall, Call.State state, String message) {
            // Starts from the engine's snapshot so muted, speaker, held and connectedAt persist
            // between events.
            CallSnapshot s = SipEngine.this.call.copy();
            String errReason = "";
            String errDetail = message == null ? "" : message;

            if (sdkCall != null) {
                // Whichever call reported last becomes the tracked call.
                activeCall = sdkCall;
                String remote = "";
                // An SDK failure leaves the address empty; with a null call the number and
                // direction keep their previous values.
                try { remote = sdkCall.getRemoteAddressAsString(); } catch (Throwable ignored) { }
                s.number = SipUriBuilder.displayNumber(remote);
                s.incoming = sdkCall.getDir() == Call.Dir.Incoming;
            }

            switch (state) {
                case IncomingReceived:
                case PushIncomingReceived:
                    s.state = CallUiState.INCOMING;
                    s.incoming = true;
                    // A new incoming call restarts the connection clock and its duration.
                    s.connectedAt = 0L;
                    s.durationSeconds = 0;
                    break;

                case OutgoingInit:
                case OutgoingProgress:
                    s.state = CallUiState.DIALING;
                    break;

                case OutgoingRinging:
                case IncomingEarlyMedia:
                case OutgoingEarlyMedia:
                    s.state = CallUiState.RINGING;
                    break;

                case Connected:
                case StreamsRunning:
                    // A call connecting while held stays HELD; connectedAt keeps its first value,
                    // so StreamsRunning after a resume does not reset it.
                    s.state = s.held ? CallUiState.HELD : CallUiState.CONNECTED;
                    if (s.connectedAt == 0L) s.connectedAt = System.currentTimeMillis();
                    break;

                case Pausing:
                case Paused:
                case PausedByRemote:
                    s.state = CallUiState.HELD;
                    s.held = true;
                    break;

                case Resuming:
                case Updating:
                case UpdatedByRemote:
                    s.state = CallUiState.CONNECTED;
                    // Updating and UpdatedByRemote also clear the held flag.
                    s.held = false;
                    break;

                case Error:
                    s.state = CallUiState.ERROR;
                    try {
                        if (sdkCall != null && sdkCall.getErrorInfo() != null) {
                            errReason = sdkCall.getErrorInfo().getReason() != null
                                    ? sdkCall.getErrorInfo().getReason().name() : "";
                            String phrase = sdkCall.getErrorInfo().getPhrase();
                            // A non-empty SIP phrase replaces the callback message as detail.
                            if (phrase != null && !phrase.isEmpty()) errDetail = phrase;
                        }
                    } catch (Throwable ignored) { }
                    // The call failure is classified from the reason name and the final detail.
                    s.errorCause = RegistrationErrorMapper.mapCallFailure(errReason, errDetail);
                    s.errorDetail = errDetail;
                    // Measured from the first connect, so a call that never connected reports 0.
                    s.durationSeconds = s.connectedAt != 0L
                            ? (int) ((System.currentTimeMillis() - s.connectedAt) / 1000L) : 0;
                    s.connectedAt = 0L;
                    // Hold, mute and the audio route end with the call and do not carry into the
                    // next one; the core's microphone, which setMuted turns off, is turned back on.
                    s.held = s.muted = s.speaker = s.bluetooth = speakerOn = bluetoothOn = false;
                    if (core != null) core.setMicEnabled(true);
                    activeCall = null;
                    break;

                case End:
                case Released:
                    s.state = CallUiState.ENDED;
                    // Same duration rule as the error case, except that Released after End keeps
                    // the duration End measured; then the clock, hold, mute and route are cleared
                    // and the microphone turned back on.
                    s.durationSeconds = s.connectedAt != 0L
                            ? (int) ((System.currentTimeMillis() - s.connectedAt) / 1000L)
                            : s.durationSeconds;
                    s.connectedAt = 0L;
                    s.held = s.muted = s.speaker = s.bluetooth = speakerOn = bluetoothOn = false;
                    if (core != null) core.setMicEnabled(true);
                    activeCall = null;
                    break;

                default:
                    // Other states keep the previous UI state but still publish any updated number
                    // and direction.
                    break;
            }
            // Every callback publishes, even when nothing changed.
            publishCall(s);
        }
    }
}
