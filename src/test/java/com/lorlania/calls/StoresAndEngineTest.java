/*
 * Runs the call-log and extension stores on the Robolectric application and drives SipEngine
 * against a PBX started through AppHost, checking the states the engine publishes. Each store test
 * writes through one instance and reads through a fresh one, so the data must outlive the object.
 * Engine tests poll through until, which iterates the engine before each check, since its state
 * only moves when it is iterated. tearDown stops the host after each test.
 */
package com.lorlania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlania.calls.call.CallLogEntry;
import com.lorlania.calls.call.CallLogStore;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.sip.RegistrationErrorMapper;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipEngine;
import com.lorlania.calls.sip.SipEngine.CallUiState;
import com.lorlania.calls.sip.SipEngine.RegState;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The stores' rules, and SipEngine's mapping of what the stand-in reports, driven directly. */
@RunWith(RobolectricTestRunner.class)
public class StoresAndEngineTest {
    private final AppHost host = new AppHost();
    /**
     * The shared instance from SipEngine.get, so every test acts on the same engine.
     */
    private final SipEngine engine = SipEngine.get();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Pumps the engine as CallService does. */
    private void until(String what, BooleanSupplier condition) {
        // Iterates first so that pending events are handled before the condition is read; the
        // limit is 8,000 ms.
        host.until(what, () -> {
            engine.iterate();
            return condition.getAsBoolean();
        }, 8_000);
    }

    @Test
    public void callLogIsNewestFirstLimitedAndKept() {
        CallLogStore store = new CallLogStore(AppHost.app());
        // recent sorts newest first on the fourth argument, puts 3 before 2 when times tie, and
        // cuts to the limit, so entry 1 drops out.
        store.insert("1", "", 0, 1000, 5);
        store.insert("2", "", 1, 3000, 0);
        store.insert("3", "", 2, 3000, 0);
        // A null name is accepted, and displayName then falls back to the number.
        store.insert("4", null, 2, 2000, 0);
        List<CallLogEntry> recent = new CallLogStore(AppHost.app()).recent(3);
        assertEquals(3, recent.size());
        assertEquals("3", recent.get(0).number);
        assertEquals("2", recent.get(1).number);
        assertEquals("4", recent.get(2).number);
        assertEquals("4", recent.get(2).displayName());
    }

    @Test
    public void extensionsKeepOrderRefuseDuplicatesAndName() {
        ExtensionStore store = new ExtensionStore(AppHost.app());
        // add returns false for a number already stored, whatever the name; removing an unknown
        // number changes nothing.
        assertTrue(store.add("Reception", "1002"));
        assertTrue(store.add("", "1003"));
        assertTrue(store.add("Lab", "1004"));
        assertFalse(store.add("Other", "1002"));
        store.remove("1004");
        store.remove("9999");
        ExtensionStore again = new ExtensionStore(AppHost.app());
        // A fresh store reads the saved list in insertion order; nameFor returns the stored name,
        // empty when none was given, and null for a number that is not stored.
        assertEquals(2, again.load().size());
        assertEquals("1002", again.load().get(0).number);
        assertEquals("1003", again.load().get(1).displayName());
        assertEquals("Reception", again.nameFor("1002"));
        assertEquals("", again.nameFor("1003"));
        assertNull(again.nameFor("1004"));
    }

    @Test
    public void dialIsRefusedBeforeStartUnregisteredOrUndiallable() {
        // Before start the dial fails at once into ERROR; after start the snapshot records the
        // number with no cause, and register without configure reports NOT_CONFIGURED.
        engine.dial("1002");
        assertEquals(CallUiState.ERROR, engine.callSnapshot().state);
        engine.start(AppHost.app());
        engine.dial("1002");
        assertEquals("1002", engine.callSnapshot().number);
        assertEquals(RegistrationErrorMapper.Cause.NONE, engine.callSnapshot().errorCause);
        engine.register();
        assertEquals(RegState.NOT_CONFIGURED, engine.registrationStatus().state);
    }

    @Test
    public void registrationAndCallStatesFromTheStandIn() throws InterruptedException {
        int port = host.startPbx();
        engine.start(AppHost.app());
        engine.configure(new SipConfig("127.0.0.1:" + port, "1001", "secret", "Desk", "udp"));
        engine.register();
        // Straight after register the detail shows the server host; once registered it holds the
        // registrar's reply.
        assertEquals("127.0.0.1", engine.registrationStatus().detail);
        until("registered", engine::isRegistered);
        assertEquals("Registration successful (SIP 200)", engine.registrationStatus().detail);

        // Letters make the number undiallable, so the call fails at once.
        engine.dial("12ab");
        assertEquals(CallUiState.ERROR, engine.callSnapshot().state);
        List<SipEngine.CallSnapshot> published = new ArrayList<>();
        engine.addListener(new SipEngine.Listener() {
            @Override public void onRegistrationChanged(SipEngine.RegistrationStatus status) { }
            @Override public void onCallChanged(SipEngine.CallSnapshot snapshot) { published.add(snapshot); }
        });
        // Drops anything already in the list, so that only snapshots from the next dial are
        // searched.
        published.clear();
        engine.dial("486");
        until("busy", () -> published.stream().anyMatch(c -> c.state == CallUiState.ERROR));
        // The ERROR snapshot comes from the published list because callSnapshot later moves on to
        // ENDED.
        SipEngine.CallSnapshot busy = published.stream().filter(c -> c.state == CallUiState.ERROR)
                .findFirst().get();
        assertEquals("486", busy.number);
        assertEquals("Busy Here", busy.errorDetail);
        assertEquals(RegistrationErrorMapper.Cause.UNKNOWN, busy.errorCause);
        until("released", () -> engine.callSnapshot().state == CallUiState.ENDED);

        engine.dial("1002");
        until("connected", () -> engine.callSnapshot().connectedAt > 0);
        List<Call.State> reported = new ArrayList<>();
        // Reads the private core field to see raw call states such as Paused and Released, which
        // the snapshots do not carry.
        ReflectionHelpers.<Core>getField(engine, "core").addListener(new CoreListenerStub() {
            @Override public void onCallStateChanged(Core c, Call call, Call.State state, String message) {
                reported.add(state);
            }
        });
        engine.setHeld(true);
        // Resumes only once the PBX has answered the hold (Paused comes after its 200 is acknowledged).
        until("paused", () -> reported.contains(Call.State.Paused) && engine.callSnapshot().held);
        engine.setHeld(false);
        until("resumed", () -> engine.callSnapshot().state == CallUiState.CONNECTED);
        engine.sendDtmf('5');
        // Gives the connected call at least a second, so that durationSeconds is at least 1 after
        // hangup.
        Thread.sleep(1_000);
        engine.hangup();
        until("released", () -> reported.contains(Call.State.Released));
        assertEquals(CallUiState.ENDED, engine.callSnapshot().state);
        // Release resets connectedAt to 0 while keeping the duration.
        assertEquals(0L, engine.callSnapshot().connectedAt);
        assertTrue(engine.callSnapshot().durationSeconds >= 1);

        // unregister sets UNREGISTERED at once; the registrar's 200 later updates only the detail,
        // leaving the state unchanged.
        engine.unregister();
        assertEquals(RegState.UNREGISTERED, engine.registrationStatus().state);
        until("cleared by the registrar", () -> engine.registrationStatus().detail.contains("SIP 200"));
        assertEquals(RegState.UNREGISTERED, engine.registrationStatus().state);
    }
}
