package com.lorlania.calls;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorlania.calls.service.CallService;
import com.lorlania.calls.sip.SipEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the tests: CallService is created and given each intent the app sent,
 * activities are built from the intents the app started, the main looper and the clock move on in
 * 20 ms steps, and the sipp PBX from stubs/sipp runs on loopback.
 */
final class AppHost {
    ServiceController<CallService> service;
    private int startId;
    private final List<Process> pbx = new ArrayList<>();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Runs every service intent sent so far, creating the service on the first. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(CallService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Moves on in steps of 20 ms, real and Robolectric time, until the condition holds. */
    void until(String what, BooleanSupplier condition, long realMillis) {
        for (long waited = 0; waited < realMillis; waited += 20) {
            runServices();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        SipEngine.RegistrationStatus status = SipEngine.get().registrationStatus();
        fail("timed out waiting for " + what + " (" + System.identityHashCode(SipEngine.get()) + " " + status.state + " " + status.detail + ", call "
                + SipEngine.get().callSnapshot().state + ")");
    }

    /**
     * Builds and shows the next started activity of that class, passing over others; the service
     * intents sent before it are delivered first.
     */
    <T extends Activity> T open(Class<T> type) {
        runServices();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A UDP and TCP port nobody uses now. */
    static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts sipp with a scenario of stubs/sipp on 127.0.0.1 and the given port. */
    Process sipp(String scenario, int port, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sipp/" + scenario,
                "-i", "127.0.0.1", "-p", String.valueOf(port), "-nr", "-nostdin", "-trace_err", "-error_file", "target/sipp-" + port + "-err.log", "-trace_msg", "-message_file", "target/sipp-" + port + "-msg.log"));
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File("target/sipp-" + port + ".log")).start();
            pbx.add(p);
            Thread.sleep(300);
            return p;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The PBX for account 1001 / secret over UDP, or TCP with "-t", "t1". */
    int startPbx(String... transport) {
        int port = freePort();
        List<String> args = new ArrayList<>(Arrays.asList("-key", "user", "1001", "-key", "pass", "secret"));
        args.addAll(Arrays.asList(transport));
        sipp("pbx.xml", port, args.toArray(new String[0]));
        return port;
    }

    /** Stops everything the test started; the next test starts as a new process would. */
    void stop() {
        SipEngine.get().stop();
        try {
            java.lang.reflect.Field instance = SipEngine.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (service != null) service.destroy();
        stopPbx();
        ShadowLooper.idleMainLooper();
    }

    void stopPbx() {
        for (Process p : pbx) p.destroy();
    }
}
