/*
 * Runs a foreground service that keeps one SIP account registered and drives every call through
 * the shared SipEngine, acting as its listener. Start intents from activities and notification
 * buttons arrive in onStartCommand and become engine calls, while engine callbacks come back
 * through onRegistrationChanged and onCallChanged to drive ringing, notifications, call audio,
 * wake locks and the call log. A dedicated handler thread pumps the engine every 20 ms and runs a
 * registration watchdog, and a single-thread executor probes the server before each register.
 * Flags such as ringing, inCall and logWritten carry one call's state between callbacks, so they
 * must be set and cleared in the order the snapshot states arrive.
 */
package com.lorlania.calls.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.lorlania.calls.InCallActivity;
import com.lorlania.calls.IncomingCallActivity;
import com.lorlania.calls.R;
import com.lorlania.calls.audio.AudioRouter;
import com.lorlania.calls.call.CallLogStore;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.sip.RegistrationErrorMapper;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipConfigStore;
import com.lorlania.calls.sip.SipEngine;
import com.lorlania.calls.sip.SipProbe;
import com.lorlania.calls.util.Notifications;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground owner of the SIP account. The service keeps registration alive and
 * handles incoming calls while the activity is closed.
 */
public class CallService extends Service implements SipEngine.Listener {

    private static final String TAG = "CallService";
    /**
     * Period of the engine pump loop in iterateTask; each run reposts itself after this delay.
     */
    private static final long ITERATE_INTERVAL_MS = 20L;
    /**
     * The watchdog checks every 45 s, and it retries only if the last attempt is more than 20 s
     * old. With the cap of 8, an account that never registers gets at most 8 automatic retries,
     * roughly six minutes of tries. The count resets on REGISTERED, on a REGISTER intent or on
     * UNREGISTER.
     */
    private static final long REGISTRATION_WATCH_INTERVAL_MS = 45_000L;
    private static final int MAX_AUTO_REGISTER_ATTEMPTS = 8;

    /**
     * Intent actions dispatched by onStartCommand; the static helpers at the end of the class
     * build intents with them.
     */
    public static final String ACTION_START = "com.lorlania.calls.action.START";
    public static final String ACTION_STOP = "com.lorlania.calls.action.STOP";
    public static final String ACTION_REGISTER = "com.lorlania.calls.action.REGISTER";
    public static final String ACTION_UNREGISTER = "com.lorlania.calls.action.UNREGISTER";
    public static final String ACTION_DIAL = "com.lorlania.calls.action.DIAL";
    /**
     * Extra key for the number to dial, also reused to pass the caller's number to the incoming
     * call screen.
     */
    public static final String EXTRA_NUMBER = "number";
    public static final String ACTION_ANSWER = "com.lorlania.calls.action.ANSWER";
    public static final String ACTION_DECLINE = "com.lorlania.calls.action.DECLINE";
    public static final String ACTION_HANGUP = "com.lorlania.calls.action.HANGUP";
    public static final String ACTION_TOGGLE_MUTE = "com.lorlania.calls.action.MUTE";
    public static final String ACTION_TOGGLE_SPEAKER = "com.lorlania.calls.action.SPEAKER";
    public static final String ACTION_TOGGLE_HOLD = "com.lorlania.calls.action.HOLD";
    public static final String ACTION_TOGGLE_BLUETOOTH = "com.lorlania.calls.action.BLUETOOTH";

    private SipEngine engine;
    private SipConfigStore configStore;
    private CallLogStore callLogStore;
    private ExtensionStore extensionStore;

    private Ringtone ringtone;
    private Vibrator vibrator;
    private PowerManager.WakeLock callWakeLock;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Set by handleIncoming and cleared by stopRinging, so repeated INCOMING snapshots for one
     * call ring and open the screen only once.
     */
    private boolean ringing;
    /**
     * Marks that call audio routing and the call wake lock are active, so CONNECTED and HELD
     * transitions enter them once per call and finishCall leaves them.
     */
    private boolean inCall;
    /**
     * Starts true so that an ENDED or ERROR snapshot with no dial or incoming call before it
     * writes no log row; dial and handleIncoming set it false, and finishCall sets it true after
     * one insert.
     */
    private boolean logWritten = true;
    private boolean callIncoming;
    private int registerAttempts;
    private long lastRegistrationAttempt;
    /**
     * Last known remote number, used by finishCall when the ending snapshot carries an empty
     * number.
     */
    private String callNumber = "";
    /**
     * Wall-clock start of the call for the log: set when a call is dialled or arrives, and again
     * when the first connect happens; finishCall falls back to the current time while it is still
     * zero.
     */
    private long callStartedWall;
    private Handler iterateHandler;
    private HandlerThread iterateThread;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Runs on the iterate thread and reschedules itself every 45 s for as long as iterateHandler
     * exists. It retries only when the account is enabled, not registered, under the attempt cap
     * and more than 20 s past the last attempt, so a register started by a network event or intent
     * is not doubled.
     */
    private final Runnable registrationWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!engine.isRegistered()
                    && configStore.isEnabled()
                    && registerAttempts < MAX_AUTO_REGISTER_ATTEMPTS
                    && System.currentTimeMillis() - lastRegistrationAttempt > 20_000L) {
                registerAttempts++;
                Log.i(TAG, "registration retry " + registerAttempts);
                startRegistration();
            }
            if (iterateHandler != null) {
                iterateHandler.postDelayed(this, REGISTRATION_WATCH_INTERVAL_MS);
            }
        }
    };

    /**
     * Pumps the engine's event loop, then posts itself again; removing callbacks from
     * iterateHandler is the only way the loop stops.
     */
    private final Runnable iterateTask = new Runnable() {
        @Override
        public void run() {
            if (engine != null) engine.iterate();
            Handler h = iterateHandler;
            if (h != null) h.postDelayed(this, ITERATE_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        engine = SipEngine.get();
        configStore = new SipConfigStore(this);
        callLogStore = new CallLogStore(this);
        extensionStore = new ExtensionStore(this);

        Notifications.ensureChannels(this);
        // The service goes foreground before any engine work, which the platform requires when it
        // was started with startForegroundService.
        startForegroundSafely(buildServiceNotification());

        engine.start(this);
        // The listener is added only after the engine has started, so callbacks reach a fully
        // created service.
        engine.addListener(this);

        iterateThread = new HandlerThread("sip-iterate");
        iterateThread.start();
        iterateHandler = new Handler(iterateThread.getLooper());
        iterateHandler.post(iterateTask);
        // The watchdog's first run is delayed a full interval so that the register started at the
        // end of onCreate is not doubled.
        iterateHandler.postDelayed(registrationWatchdog, REGISTRATION_WATCH_INTERVAL_MS);

        acquireLocks();
        registerNetworkCallback();

        // Registers at creation only when the user left the account enabled and the stored config
        // is complete; otherwise the service stays up unregistered until a REGISTER intent
        // arrives.
        if (configStore.isEnabled()) {
            SipConfig config = configStore.load();
            if (config.isComplete()) {
                engine.configure(config);
                startRegistration();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the platform restarts a sticky service, and a missing action is
        // treated the same way, so both just resume registration through the START branch.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (action == null) action = ACTION_START;
        Log.i(TAG, "onStartCommand " + action);
        switch (action) {
            case ACTION_REGISTER:
                registerFromSettings();
                break;
            case ACTION_UNREGISTER:
                // Disabling is persisted before unregistering, so the watchdog's enabled check
                // stops further automatic retries.
                registerAttempts = 0;
                configStore.setEnabled(false);
                engine.unregister();
                updateServiceNotification();
                break;
            case ACTION_DIAL:
                dial(intent == null ? "" : intent.getStringExtra(EXTRA_NUMBER));
                break;
            case ACTION_ANSWER:
                stopRinging();
                engine.answer();
                break;
            case ACTION_DECLINE:
                stopRinging();
                engine.decline();
                break;
            case ACTION_HANGUP:
                stopRinging();
                engine.hangup();
                break;
            case ACTION_TOGGLE_MUTE:
                // The toggle actions read the engine's current mute, hold, speaker or Bluetooth
                // state and apply its inverse, so each notification tap flips the state no matter
                // what it was before.
                engine.setMuted(!engine.callSnapshot().muted);
                break;
            case ACTION_TOGGLE_SPEAKER:
                engine.setSpeaker(!engine.isSpeakerOn());
                break;
            case ACTION_TOGGLE_HOLD:
                engine.setHeld(!engine.callSnapshot().held);
                break;
            case ACTION_TOGGLE_BLUETOOTH:
                engine.setBluetooth(!engine.isBluetoothOn());
                break;
            case ACTION_STOP:
                shutdown();
                stopSelf();
                // Only STOP returns not-sticky, so an explicit stop is not undone by a platform
                // restart; every other action keeps the service sticky.
                return START_NOT_STICKY;
            case ACTION_START:
            default:
                if (configStore.isEnabled() && !engine.isRegistered()) {
                    startRegistration();
                }
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /**
     * Tears down in dependency order: stop sound, stop the pump and watchdog by clearing all
     * queued callbacks, quit the thread, release Wi-Fi locks and the network callback, detach from
     * the engine, stop the probe executor and drop the foreground notification.
     */
    private void shutdown() {
        stopRinging();
        if (iterateHandler != null) iterateHandler.removeCallbacksAndMessages(null);
        if (iterateThread != null) {
            iterateThread.quitSafely();
            iterateThread = null;
        }
        releaseLocks();
        unregisterNetworkCallback();
        if (engine != null) engine.removeListener(this);
        worker.shutdownNow();
        stopForeground(true);
    }

    /**
     * Explicit register from settings: an incomplete config only refreshes the notification;
     * otherwise it enables the account, gives the watchdog a fresh budget of attempts, pushes the
     * config into the engine and registers.
     */
    private void registerFromSettings() {
        SipConfig config = configStore.load();
        if (!config.isComplete()) {
            updateServiceNotification();
            return;
        }
        configStore.setEnabled(true);
        registerAttempts = 0;
        engine.configure(config);
        startRegistration();
    }

    /**
     * Reloads the config on each attempt so a stale copy is never probed, and stamps the attempt
     * time before the async work so the watchdog's 20 s gap counts from when the attempt was
     * queued. The probe runs on the worker thread, keeping network I/O off the caller's thread.
     */
    private void startRegistration() {
        SipConfig config = configStore.load();
        if (!config.isComplete()) return;
        lastRegistrationAttempt = System.currentTimeMillis();
        worker.execute(() -> {
            SipProbe.Result res = SipProbe.probe(config.serverAddress, config.transport, 2500);
            // All three outcomes still call register. A reachable server leaves the engine's
            // network flag alone, an unknown host or bad address marks the network available, and
            // any other result marks it unavailable before registering.
            if (res == SipProbe.Result.REACHABLE) {
                engine.register();
            } else if (res == SipProbe.Result.UNKNOWN_HOST || res == SipProbe.Result.BAD_ADDRESS) {
                engine.onNetworkAvailable(true);
                engine.register();
            } else {
                engine.onNetworkAvailable(false);
                engine.register();
            }
        });
    }

    /**
     * Dialing is dropped without feedback when the number is blank, the account is disabled or the
     * engine is not registered. Otherwise it resets the log flag and records the trimmed number and
     * the time as an outgoing call before handing it to the engine.
     */
    private void dial(String number) {
        if (number == null || number.trim().isEmpty()) return;
        if (!configStore.isEnabled() || !engine.isRegistered()) return;
        logWritten = false;
        callNumber = number.trim();
        callIncoming = false;
        callStartedWall = System.currentTimeMillis();
        engine.dial(number.trim());
    }

    // --- SipEngine.Listener ---

    @Override
    public void onRegistrationChanged(SipEngine.RegistrationStatus status) {
        // Resetting the attempt counter on success gives the watchdog its full budget of 8 retries
        // again if registration drops later.
        if (status.state == SipEngine.RegState.REGISTERED) {
            registerAttempts = 0;
        }
        updateServiceNotification();
    }

    @Override
    public void onCallChanged(SipEngine.CallSnapshot snapshot) {
        switch (snapshot.state) {
            case INCOMING:
                handleIncoming(snapshot);
                break;
            case DIALING:
            case RINGING:
                // DIALING and RINGING stop any local ring and show the ongoing call notification;
                // stopRinging is harmless when nothing is ringing.
                stopRinging();
                callNumber = snapshot.number;
                callIncoming = snapshot.incoming;
                showCallNotification(snapshot);
                break;
            case CONNECTED:
            case HELD:
                stopRinging();
                // inCall makes the audio routing, the start time and the wake lock happen only on
                // the first connect, so a HELD to CONNECTED switch does not restart them.
                if (!inCall) {
                    inCall = true;
                    callStartedWall = System.currentTimeMillis();
                    AudioRouter.enterCall(this);
                    acquireCallWakeLock();
                }
                callNumber = snapshot.number;
                callIncoming = snapshot.incoming;
                showCallNotification(snapshot);
                break;
            case ENDED:
            case ERROR:
                finishCall(snapshot);
                break;
            default:
                break;
        }
    }

    /**
     * Rings, posts the incoming notification and tries to open the incoming screen directly; if
     * starting the activity throws, the full-screen notification is left as the only way in.
     */
    private void handleIncoming(SipEngine.CallSnapshot snapshot) {
        if (ringing) return;
        ringing = true;
        logWritten = false;
        callNumber = snapshot.number;
        callIncoming = true;
        callStartedWall = System.currentTimeMillis();
        startRinging(snapshot.number);
        showIncomingNotification(snapshot.number);
        try {
            Intent intent = new Intent(this, IncomingCallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_NUMBER, snapshot.number);
            startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "could not open the incoming call screen", t);
        }
    }

    /**
     * Writes at most one log row per call, guarded by logWritten, then always releases call
     * resources and removes both call notifications, whatever the log flag.
     */
    private void finishCall(SipEngine.CallSnapshot snapshot) {
        stopRinging();
        if (!logWritten) {
            int duration = snapshot.durationSeconds;
            String number = snapshot.number.isEmpty() ? callNumber : snapshot.number;
            String label = extensionStore.nameFor(number);
            // Log type: 0 answered incoming, 1 outgoing, 2 missed
            int type = callIncoming
                    ? (duration > 0 ? 0 : 2)
                    : 1;
            long when = callStartedWall > 0 ? callStartedWall : System.currentTimeMillis();
            callLogStore.insert(number, label == null ? "" : label, type, when, duration);
            logWritten = true;
        }
        inCall = false;
        releaseCallWakeLock();
        AudioRouter.leaveCall(this);
        Notifications.cancel(this, Notifications.ID_CALL);
        Notifications.cancel(this, Notifications.ID_INCOMING);
        updateServiceNotification();
    }

    // --- ringing ---

    private void startRinging(String number) {
        try {
            // The ringtone is fetched only when none is cached; stopRinging clears the cache, so
            // each new call fetches a fresh one. Looping is set only on API 28 and up, where it is
            // available.
            if (ringtone == null) {
                Uri uri = Notifications.defaultRingtone();
                ringtone = RingtoneManager.getRingtone(this, uri);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(Notifications.ringtoneAttributes());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                }
            }
            if (ringtone != null && !ringtone.isPlaying()) {
                ringtone.play();
            }
        } catch (Throwable t) {
            Log.w(TAG, "ringtone failed", t);
        }
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waveform timing in milliseconds: wait 0, vibrate 800, pause 600, vibrate 800,
                // pause 600. Repeat index 0 loops the whole 2.8 s cycle until cancel is called.
                long[] pattern = new long[]{0, 800, 600, 800, 600};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "vibration failed", t);
        }
    }

    /**
     * Each step is wrapped on its own so a failing ringtone stop cannot keep the vibrator running,
     * and ringing is cleared first so the next INCOMING snapshot can ring again.
     */
    private void stopRinging() {
        ringing = false;
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Throwable ignored) { }
        ringtone = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) { }
    }

    // --- notifications for the foreground service itself ---

    private Notification buildServiceNotification() {
        // The null guards let the notification be built even if the engine or config store is not
        // yet set, falling back to the not-configured text.
        SipEngine.RegistrationStatus status = (engine == null)
                ? new SipEngine.RegistrationStatus(SipEngine.RegState.NOT_CONFIGURED, "", RegistrationErrorMapper.Cause.NONE)
                : engine.registrationStatus();
        String title = getString(R.string.app_name);
        String text;
        switch (status.state) {
            case REGISTERED:
                SipConfig cfg = (configStore == null) ? null : configStore.load();
                // The registered text includes the extension from the stored config, or an empty
                // string when there is no config store.
                text = getString(R.string.notify_service_registered, cfg != null ? cfg.extension : "");
                break;
            case REGISTERING:
                text = getString(R.string.notify_service_registering, status.detail);
                break;
            case FAILED:
                text = getString(R.string.notify_service_failed);
                break;
            case NO_NETWORK:
                text = getString(R.string.status_no_network);
                break;
            case NOT_CONFIGURED:
                text = getString(R.string.notify_service_not_configured);
                break;
            default:
                text = getString(R.string.status_unregistered);
                break;
        }
        return Notifications.serviceNotification(this, title, text);
    }

    /**
     * Re-calling startForeground with ID_SERVICE replaces the visible service notification,
     * which is how registration status reaches the user; failures are logged, not thrown.
     */
    private void updateServiceNotification() {
        try {
            startForegroundSafely(buildServiceNotification());
        } catch (Throwable t) {
            Log.w(TAG, "could not update the service notification", t);
        }
    }

    private void startForegroundSafely(Notification notification) {
        // On Android Q and up it first asks for the microphone foreground type, and if that throws
        // it retries once without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(Notifications.ID_SERVICE, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                return;
            } catch (Throwable t) {
                Log.w(TAG, "typed foreground start failed, falling back", t);
            }
        }
        startForeground(Notifications.ID_SERVICE, notification);
    }

    private void showIncomingNotification(String number) {
        String name = extensionStore.nameFor(number);
        // The title shows "name · number" when the extension store knows a name, else the bare
        // number.
        String title = getString(R.string.notify_incoming_title,
                (name == null || name.isEmpty()) ? number : (name + " · " + number));
        String text = getString(R.string.incoming_call);
        Intent open = new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_NUMBER, number);
        // Distinct request codes 11 to 14 keep the full-screen, decline, tap and hang-up intents
        // from replacing each other; FLAG_UPDATE_CURRENT refreshes the extras of an existing one,
        // such as a new caller number.
        PendingIntent full = PendingIntent.getActivity(this, 11, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getService(this, 12,
                new Intent(this, CallService.class).setAction(ACTION_DECLINE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = Notifications.incomingNotification(this, title, text, full, decline);
        Notifications.notify(this, Notifications.ID_INCOMING, n);
    }

    private void showCallNotification(SipEngine.CallSnapshot snapshot) {
        Intent open = new Intent(this, InCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, 13, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent hangup = PendingIntent.getService(this, 14,
                new Intent(this, CallService.class).setAction(ACTION_HANGUP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String name = extensionStore.nameFor(snapshot.number);
        String display = (name == null || name.isEmpty()) ? snapshot.number : name;
        // The incoming notification is removed before the ongoing call notification is
        // posted, so the two never show together once a call leaves the incoming state.
        Notifications.cancel(this, Notifications.ID_INCOMING);
        Notification n = Notifications.callNotification(this,
                getString(R.string.notify_call_text, display), tap, hangup);
        Notifications.notify(this, Notifications.ID_CALL, n);
    }

    // --- OS locks ---

    private void acquireLocks() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                // Both locks are non-reference-counted, so a single release in releaseLocks frees
                // them no matter how often they were acquired.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lorlania:wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
                multicastLock = wm.createMulticastLock("lorlania:multicast");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifi lock failed", t);
        }
    }

    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Throwable ignored) { }
    }

    /**
     * Non-reference-counted and capped at 60 × 60 × 1000 = 3,600,000 ms, one hour, so the CPU lock
     * ends by itself even if finishCall is never reached.
     */
    private void acquireCallWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                callWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lorlania:call");
                callWakeLock.setReferenceCounted(false);
                callWakeLock.acquire(60L * 60L * 1000L);
            }
        } catch (Throwable t) {
            Log.w(TAG, "wake lock failed", t);
        }
    }

    /**
     * The field is cleared even if release throws, so the next connect creates a fresh lock.
     */
    private void releaseCallWakeLock() {
        try {
            if (callWakeLock != null && callWakeLock.isHeld()) callWakeLock.release();
        } catch (Throwable ignored) { }
        callWakeLock = null;
    }

    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            // Forwards availability of any internet-capable network straight to the engine; the
            // callback is kept in a field so shutdown can unregister the same instance.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    engine.onNetworkAvailable(true);
                }

                @Override
                public void onLost(Network network) {
                    engine.onNetworkAvailable(false);
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Throwable t) {
            Log.w(TAG, "network callback failed", t);
        }
    }

    private void unregisterNetworkCallback() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) { }
        networkCallback = null;
    }

    // --- static helpers for the activities ---

    public static void start(Context context) {
        Intent intent = new Intent(context, CallService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends any action constant to the running service, starting it first if needed, the same way
     * start does.
     */
    public static void send(Context context, String action) {
        Intent intent = new Intent(context, CallService.class).setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Passes the number as EXTRA_NUMBER; the service's dial then trims it and drops it if it is
     * blank or the account is not registered.
     */
    public static void dial(Context context, String number) {
        Intent intent = new Intent(context, CallService.class)
                .setAction(ACTION_DIAL)
                .putExtra(EXTRA_NUMBER, number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
