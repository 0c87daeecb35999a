/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist. It
 * does the SIP signalling for real (REGISTER with digest answers, calls in and out, hold, DTMF)
 * over UDP, TCP and TLS sockets, and sends no media. Reader threads only queue what arrives; every
 * message is handled, and every listener callback fired, inside iterate().
 */
package org.linphone.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The SIP user agent: transports, registrations, calls and the listener callbacks. */
public class Core {
    /**
     * A fixed string, so getVersion never reports a real library version, unlike Linphone, which
     * gives the version of the SDK it runs.
     */
    private static final String VERSION = "1.0 (stand-in)";
    /** Timer F / Timer B of RFC 3261: a transaction with no final answer by then has failed. */
    private static final long TRANSACTION_TIMEOUT_MS = 32_000L;
    /**
     * The SDP offers this audio port, but nothing here binds it and no RTP is ever sent or
     * received, unlike Linphone, which opens its media streams on the port it advertises.
     */
    private static final int MEDIA_PORT = 7078;

    final Object lock = new Object();
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Object[]> inbox = new ConcurrentLinkedQueue<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, StreamLink> streams = new HashMap<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<ProxyConfig> proxies = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<PayloadType> payloadTypes = new ArrayList<>();
    /**
     * Always the same earpiece and speaker, whatever the device has, where Linphone lists the
     * audio devices the platform reports, such as wired headsets and Bluetooth.
     */
    private final AudioDevice[] audioDevices = {
            new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)};
    private ProxyConfig defaultProxy;
    private Transports transports = new Transports();
    private DatagramSocket udp;
    private ServerSocket tcpServer;
    private volatile boolean running;

    // Plain state: settings with no network part.
    private String userAgent = "stand-in";
    private boolean networkReachable = true;
    private boolean videoCaptureEnabled;
    private boolean videoDisplayEnabled;
    private boolean echoCancellationEnabled;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private boolean mediaEncryptionMandatory;
    private int maxCalls = 1;
    private boolean autoIterateEnabled = true;
    private String ring;
    private String ringback;
    private boolean micEnabled = true;
    private AudioDevice outputDevice = audioDevices[0];

    Core() {
        payloadTypes.add(new PayloadType("PCMU", 0, 8000));
        payloadTypes.add(new PayloadType("PCMA", 8, 8000));
        payloadTypes.add(new PayloadType("G722", 9, 8000));
        payloadTypes.add(new PayloadType("opus", 96, 48000));
        payloadTypes.add(new PayloadType("telephone-event", 101, 8000));
        payloadTypes.add(new PayloadType("G729", 18, 8000));
        payloadTypes.add(new PayloadType("speex", 97, 16000));
    }

    public void setUserAgent(String name, String version) { userAgent = name + "/" + version; }
    /**
     * Only stored: nothing in this stub reads it, so false neither stops registrations nor affects
     * calls, unlike Linphone, which treats the network as down.
     */
    public void setNetworkReachable(boolean reachable) { networkReachable = reachable; }
    /**
     * This setting and the ones down to mandatory media encryption are only stored; with no media
     * sent they change nothing, whereas Linphone applies them to its audio and video streams.
     */
    public void setVideoCaptureEnabled(boolean enabled) { videoCaptureEnabled = enabled; }
    public void setVideoDisplayEnabled(boolean enabled) { videoDisplayEnabled = enabled; }
    public void setEchoCancellationEnabled(boolean enabled) { echoCancellationEnabled = enabled; }
    public void setMediaEncryption(MediaEncryption encryption) { mediaEncryption = encryption; }
    public void setMediaEncryptionMandatory(boolean mandatory) { mediaEncryptionMandatory = mandatory; }
    public void setMaxCalls(int max) { maxCalls = max; }
    /**
     * Only stored: this stub never iterates by itself, so callbacks fire only when the caller runs
     * iterate(), while Linphone with auto-iterate on schedules iterate on its own timer.
     */
    public void setAutoIterateEnabled(boolean enabled) { autoIterateEnabled = enabled; }
    /**
     * Ring and ringback paths are only stored and no sound is ever played, unlike Linphone, which
     * plays these files while a call rings.
     */
    public void setRing(String path) { ring = path; }
    public void setRingback(String path) { ringback = path; }
    /**
     * Only stored; with no audio captured it has no effect, unlike Linphone, which turns the
     * microphone off for all calls.
     */
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }
    public void setTransports(Transports transports) { this.transports = transports; }
    /**
     * The codec list is the fixed one built in the constructor, not what the library supports;
     * disabling a type only drops it from the SDP, as no audio is encoded.
     */
    public PayloadType[] getAudioPayloadTypes() { return payloadTypes.toArray(new PayloadType[0]); }
    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    /**
     * Only stored; no audio is routed anywhere, unlike Linphone, which moves call audio to the
     * chosen device.
     */
    public void setDefaultOutputAudioDevice(AudioDevice device) { outputDevice = device; }
    public String getVersion() { return VERSION; }
    public void addListener(CoreListenerStub listener) { listeners.add(listener); }

    // ---------------------------------------------------------------------
    // Lifecycle and the event loop
    // ---------------------------------------------------------------------

    /** Binds the UDP port and the TCP listener that Transports names; throws when one is taken. */
    public void start() {
        synchronized (lock) {
            if (running) return;
            try {
                if (transports.udpPort > 0) {
                    udp = new DatagramSocket(null);
                    udp.setReuseAddress(true);
                    udp.bind(new InetSocketAddress(transports.udpPort));
                }
                if (transports.tcpPort > 0) {
                    tcpServer = new ServerSocket();
                    tcpServer.setReuseAddress(true);
                    tcpServer.bind(new InetSocketAddress(transports.tcpPort));
                }
            } catch (IOException e) {
                closeSockets();
                throw new IllegalStateException("cannot bind the SIP ports: " + e.getMessage(), e);
            }
            running = true;
            if (udp != null) daemon("sip-udp", this::readUdp);
            if (tcpServer != null) daemon("sip-tcp", this::acceptTcp);
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            closeSockets();
            transactions.clear();
            calls.clear();
        }
    }

    /** Handles what has arrived and what timed out, then fires the queued callbacks. Never blocks. */
    public void iterate() {
        synchronized (lock) {
            Object[] in;
            while ((in = inbox.poll()) != null) handle((SipMessage) in[0], (Link) in[1]);
            long now = System.currentTimeMillis();
            Iterator<Transaction> it = transactions.values().iterator();
            List<Transaction> expired = new ArrayList<>();
            while (it.hasNext()) {
                Transaction t = it.next();
                if (now >= t.deadline) {
                    it.remove();
                    expired.add(t);
                }
            }
            for (Transaction t : expired) t.handler.onFailure(Reason.NoResponse, 408, "No response");
        }
        Runnable r;
        while ((r = events.poll()) != null) r.run();
    }

    // ---------------------------------------------------------------------
    // Accounts and registration
    // ---------------------------------------------------------------------

    public void clearProxyConfig() {
        synchronized (lock) {
            proxies.clear();
            defaultProxy = null;
        }
    }

    public void clearAllAuthInfo() {
        synchronized (lock) { authInfos.clear(); }
    }

    public void addAuthInfo(AuthInfo info) {
        synchronized (lock) { authInfos.add(info); }
    }

    public ProxyConfig createProxyConfig() { return new ProxyConfig(this); }

    public void setDefaultProxyConfig(ProxyConfig proxy) {
        synchronized (lock) {
            if (proxy != null && !proxies.contains(proxy)) proxies.add(proxy);
            defaultProxy = proxy;
        }
    }

    public ProxyConfig getDefaultProxyConfig() {
        synchronized (lock) { return defaultProxy; }
    }

    /**
     * Sends a fresh REGISTER for every account whose registration is on and has none under way
     * (one REGISTER at a time per account, as registrars expect); reports Progress.
     */
    public void refreshRegisters() {
        synchronized (lock) {
            for (ProxyConfig p : proxies) {
                if (!p.registerEnabled || p.pending) continue;
                registrationEvent(p, RegistrationState.Progress, p.errorInfo, "Registration in progress");
                register(p, p.expires, null);
            }
        }
    }

    void proxyDone(ProxyConfig p) {
        synchronized (lock) {
            if (!p.registerEnabled && p.registered) register(p, 0, null);
        }
    }

    private void register(ProxyConfig p, int expires, String authorization) {
        p.pending = true;
        String[] server = server(p.serverAddr);
        Link link;
        try {
            link = link(server[0], Integer.parseInt(server[1]), server[2]);
        } catch (IOException | RuntimeException e) {
            registrationFailed(p, Reason.IOError, 0, String.valueOf(e.getMessage()));
            return;
        }
        String identity = p.identity != null ? p.identity.asHeader() : "<sip:anonymous@" + server[0] + ">";
        String user = SipMessage.user(SipMessage.uri(identity));
        String uri = "sip:" + server[0] + ":" + server[1];
        SipMessage req = request("REGISTER", uri, link)
                .add("From", identity + ";tag=" + p.localTag)
                .add("To", identity)
                .add("Call-ID", p.callId)
                .add("CSeq", ++p.cseq + " REGISTER")
                .add("Contact", contact(user, link))
                .add("Expires", String.valueOf(expires));
        if (authorization != null) req.add(authorization.startsWith("Proxy") ? "Proxy-Authorization" : "Authorization",
                authorization.substring(authorization.indexOf(' ') + 1));
        send(req, link, new Handler() {
            @Override
            public void onResponse(SipMessage res) {
                int code = res.status();
                if (code < 200) return;
                if (code < 300) {
                    p.pending = false;
                    p.registered = expires > 0;
                    registrationEvent(p, expires > 0 ? RegistrationState.Ok : RegistrationState.Cleared,
                            new ErrorInfo(Reason.None, code, res.phrase()),
                            expires > 0 ? "Registration successful" : "Unregistration done");
                } else if ((code == 401 || code == 407) && authorization == null) {
                    String answer = answer(res, "REGISTER", uri, user);
                    if (answer == null) registrationFailed(p, Reason.Unauthorized, code, res.phrase());
                    else register(p, expires, answer);
                } else {
                    registrationFailed(p, Reason.fromCode(code), code, res.phrase());
                }
            }

            @Override
            public void onFailure(Reason reason, int code, String phrase) {
                registrationFailed(p, reason, code, phrase);
            }
        });
    }

    private void registrationFailed(ProxyConfig p, Reason reason, int code, String phrase) {
        p.pending = false;
        p.registered = false;
        registrationEvent(p, RegistrationState.Failed, new ErrorInfo(reason, code, phrase), phrase);
    }

    private void registrationEvent(ProxyConfig p, RegistrationState state, ErrorInfo info, String message) {
        events.add(() -> {
            p.errorInfo = info;
            for (CoreListenerStub l : listeners) l.onRegistrationStateChanged(this, p, state, message);
        });
    }

    /**
     * The Authorization (or, for a 407, "Proxy " + Proxy-Authorization) value answering a
     * challenge with the matching credentials; null without them.
     */
    private String answer(SipMessage challenge, String method, String uri, String user) {
        boolean proxy = challenge.status() == 407;
        String header = challenge.header(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        String realm = SipMessage.challengeParam(header, "realm");
        for (AuthInfo a : authInfos) {
            if (!a.username.equals(user) && authInfos.size() > 1) continue;
            if (a.realm != null && realm != null && !a.realm.equals(realm)) continue;
            String login = a.userid != null ? a.userid : a.username;
            String value = SipMessage.digest(header, method, uri, login, a.password, a.ha1);
            return (proxy ? "Proxy " : "WWW ") + value;
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------

    /** Calls the address through the default account's registrar; reports OutgoingInit, OutgoingProgress. */
    public Call inviteAddress(Address address) {
        synchronized (lock) {
            ProxyConfig p = defaultProxy;
            String local = p != null && p.identity != null ? p.identity.uri : "sip:anonymous@invalid";
            Call call = new Call(this, Call.Dir.Outgoing, SipMessage.token() + "@stand-in", local, address.uri);
            calls.add(call);
            callEvent(call, Call.State.OutgoingInit, "Starting outgoing call");
            try {
                String[] server = p != null ? server(p.serverAddr)
                        : new String[]{address.uri.substring(address.uri.indexOf('@') + 1), "5060", "udp"};
                call.link = link(server[0], Integer.parseInt(server[1]), server[2]);
            } catch (IOException | RuntimeException e) {
                fail(call, Reason.IOError, 0, String.valueOf(e.getMessage()));
                return call;
            }
            sendInvite(call, null);
            callEvent(call, Call.State.OutgoingProgress, "Outgoing call in progress");
            return call;
        }
    }

    private void sendInvite(Call call, String authorization) {
        SipMessage req = request("INVITE", call.remoteTarget, call.link)
                .add("From", "<" + call.localUri + ">;tag=" + call.localTag)
                .add("To", "<" + call.remoteUri + ">")
                .add("Call-ID", call.callId)
                .add("CSeq", call.localCseq + " INVITE")
                .add("Contact", contact(SipMessage.user(call.localUri), call.link))
                .add("Content-Type", "application/sdp");
        if (authorization != null) req.add(authorization.startsWith("Proxy") ? "Proxy-Authorization" : "Authorization",
                authorization.substring(authorization.indexOf(' ') + 1));
        req.body = sdp(call.link, "sendrecv");
        call.invite = req;
        send(req, call.link, new Handler() {
            @Override
            public void onResponse(SipMessage res) {
                int code = res.status();
                if (code >= 300) sendAck(call, res, req);
                if (call.ended) {
                    // Answered after we cancelled: take the call and hang it up at once.
                    if (code < 300 && code >= 200) {
                        dialogFrom(call, res);
                        sendAck(call, res, req);
                        sendInDialog(call, "BYE", null);
                    }
                    return;
                }
                if (code == 180 || code == 183) {
                    callEvent(call, code == 180 ? Call.State.OutgoingRinging : Call.State.OutgoingEarlyMedia,
                            res.phrase());
                } else if (code >= 200 && code < 300) {
                    dialogFrom(call, res);
                    sendAck(call, res, req);
                    call.answered = true;
                    callEvent(call, Call.State.Connected, "Connected");
                    callEvent(call, Call.State.StreamsRunning, "Streams running");
                } else if ((code == 401 || code == 407) && authorization == null) {
                    String answer = answer(res, "INVITE", call.remoteTarget, SipMessage.user(call.localUri));
                    if (answer == null) {
                        fail(call, Reason.Unauthorized, code, res.phrase());
                    } else {
                        call.localCseq++;
                        sendInvite(call, answer);
                    }
                } else if (code >= 300) {
                    fail(call, Reason.fromCode(code), code, res.phrase());
                }
            }

            @Override
            public void onFailure(Reason reason, int code, String phrase) {
                if (!call.ended) fail(call, reason, code, phrase);
            }
        });
    }

    private void dialogFrom(Call call, SipMessage res) {
        call.remoteTag = SipMessage.param(res.header("To"), "tag");
        if (!res.header("Contact").isEmpty()) call.remoteTarget = SipMessage.uri(res.header("Contact"));
    }

    /** ACK: for a 2xx a new in-dialog request, for a failure the INVITE's own transaction. */
    private void sendAck(Call call, SipMessage res, SipMessage invite) {
        boolean success = res.status() < 300;
        SipMessage ack = new SipMessage("ACK " + (success ? call.remoteTarget : invite.requestUri()) + " SIP/2.0")
                .add("Via", success ? via(call.link) : invite.header("Via"))
                .add("Max-Forwards", "70")
                .add("From", invite.header("From"))
                .add("To", res.header("To"))
                .add("Call-ID", call.callId)
                .add("CSeq", res.cseq() + " ACK");
        transmit(ack, call.link);
    }

    void cancel(Call call) {
        SipMessage invite = call.invite;
        if (invite == null || call.link == null) return;
        SipMessage req = new SipMessage("CANCEL " + invite.requestUri() + " SIP/2.0")
                .add("Via", invite.header("Via"))
                .add("Max-Forwards", "70")
                .add("From", invite.header("From"))
                .add("To", invite.header("To"))
                .add("Call-ID", call.callId)
                .add("CSeq", invite.cseq() + " CANCEL");
        send(req, call.link, IGNORE);
    }

    /** A request inside the call's dialog (BYE, INFO, re-INVITE), with an optional dtmf-relay body. */
    SipMessage sendInDialog(Call call, String method, String dtmf) {
        SipMessage req = request(method, call.remoteTarget, call.link)
                .add("From", "<" + call.localUri + ">;tag=" + call.localTag)
                .add("To", "<" + call.remoteUri + ">" + (call.remoteTag != null ? ";tag=" + call.remoteTag : ""))
                .add("Call-ID", call.callId)
                .add("CSeq", ++call.localCseq + " " + method);
        if (dtmf != null) {
            req.add("Content-Type", "application/dtmf-relay");
            req.body = dtmf;
        }
        if (!"INVITE".equals(method)) send(req, call.link, IGNORE);
        return req;
    }

    /** Hold or resume: a re-INVITE with the given direction; reports the first state now, the second on its 200. */
    int reInvite(Call call, String direction, Call.State now, Call.State then) {
        if (!call.answered || call.ended) return -1;
        SipMessage req = sendInDialog(call, "INVITE", null)
                .add("Contact", contact(SipMessage.user(call.localUri), call.link))
                .add("Content-Type", "application/sdp");
        req.body = sdp(call.link, direction);
        callEvent(call, now, now.name());
        send(req, call.link, new Handler() {
            @Override
            public void onResponse(SipMessage res) {
                if (res.status() < 200) return;
                sendAck(call, res, req);
                if (res.status() < 300 && !call.ended) callEvent(call, then, then.name());
            }

            @Override
            public void onFailure(Reason reason, int code, String phrase) { }
        });
        return 0;
    }

    /** Answers a request of the call's dialog (or its INVITE), adding our tag, Contact and an SDP body. */
    void reply(Call call, SipMessage request, int code, String phrase, String sdp) {
        SipMessage res = request.response(code, phrase, call.localTag);
        if (code < 300 && "INVITE".equals(request.method())) {
            res.add("Contact", contact(SipMessage.user(call.localUri), call.link));
        }
        if (sdp != null) {
            res.add("Content-Type", "application/sdp");
            res.body = sdp;
        }
        transmit(res, call.link);
    }

    void end(Call call) {
        if (call.ended) return;
        call.ended = true;
        calls.remove(call);
        callEvent(call, Call.State.End, "Call ended");
        callEvent(call, Call.State.Released, "Call released");
    }

    private void fail(Call call, Reason reason, int code, String phrase) {
        call.ended = true;
        calls.remove(call);
        ErrorInfo info = new ErrorInfo(reason, code, phrase);
        events.add(() -> call.setErrorInfo(info));
        callEvent(call, Call.State.Error, phrase);
        callEvent(call, Call.State.Released, "Call released");
    }

    private void callEvent(Call call, Call.State state, String message) {
        events.add(() -> {
            for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, state, message);
        });
    }

    /** The first call that has not ended, or null. */
    public Call getCurrentCall() {
        // Returns the oldest call not yet ended even when it is on hold, where Linphone's current
        // call is the running one and null while all calls are paused.
        synchronized (lock) { return calls.isEmpty() ? null : calls.get(0); }
    }

    public void terminateAllCalls() {
        synchronized (lock) {
            for (Call c : new ArrayList<>(calls)) c.terminate();
        }
    }

    /** An SDP offer or answer for the call's audio, listing the enabled codecs. */
    String sdp(Link link, String direction) {
        String ip = link.localHost();
        StringBuilder formats = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (PayloadType pt : payloadTypes) {
            if (!pt.enabled) continue;
            formats.append(' ').append(pt.number);
            maps.append("a=rtpmap:").append(pt.number).append(' ').append(pt.getMimeType()).append('/')
                    .append(pt.clockRate).append("\r\n");
        }
        String session = String.valueOf(System.currentTimeMillis() / 1000);
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + ip + "\r\ns=Talk\r\nc=IN IP4 " + ip
                + "\r\nt=0 0\r\nm=audio " + MEDIA_PORT + " RTP/AVP" + formats + "\r\n" + maps
                + "a=" + direction + "\r\n";
    }

    // ---------------------------------------------------------------------
    // Requests that arrive
    // ---------------------------------------------------------------------

    private void handle(SipMessage msg, Link link) {
        if (!msg.isRequest()) {
            String key = msg.header("Call-ID") + "/" + msg.header("CSeq");
            Transaction t = transactions.get(key);
            if (t == null) return;
            if (msg.status() >= 200) transactions.remove(key);
            t.handler.onResponse(msg);
            return;
        }
        Call call = null;
        for (Call c : calls) {
            if (c.callId.equals(msg.header("Call-ID"))) call = c;
        }
        if (call == null && ("BYE".equals(msg.method()) || "CANCEL".equals(msg.method())
                || "INFO".equals(msg.method()))) {
            transmit(msg.response(481, "Call/Transaction Does Not Exist", null), link);
            return;
        }
        switch (msg.method()) {
            case "OPTIONS":
                transmit(msg.response(200, "OK", SipMessage.token()).add("Allow",
                        "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO"), link);
                break;
            case "INVITE":
                if (call == null) incoming(msg, link);
                else if (msg.cseq() > call.remoteCseq) reInvited(call, msg);
                break;
            case "ACK":
                if (call != null && call.dir == Call.Dir.Incoming && call.answered && !call.confirmed
                        && msg.cseq() == call.invite.cseq()) {
                    call.confirmed = true;
                    callEvent(call, Call.State.Connected, "Connected");
                    callEvent(call, Call.State.StreamsRunning, "Streams running");
                }
                break;
            case "BYE":
                reply(call, msg, 200, "OK", null);
                end(call);
                break;
            case "CANCEL":
                reply(call, msg, 200, "OK", null);
                if (!call.answered) {
                    reply(call, call.invite, 487, "Request Terminated", null);
                    end(call);
                }
                break;
            case "INFO":
                reply(call, msg, 200, "OK", null);
                break;
            default:
                // Every other method, such as MESSAGE, SUBSCRIBE or NOTIFY, gets 405 here, where
                // Linphone handles messaging and subscriptions.
                transmit(msg.response(405, "Method Not Allowed", null), link);
                break;
        }
    }

    private void incoming(SipMessage invite, Link link) {
        Call call = new Call(this, Call.Dir.Incoming, invite.header("Call-ID"),
                SipMessage.uri(invite.header("To")), SipMessage.uri(invite.header("From")));
        call.remoteTag = SipMessage.param(invite.header("From"), "tag");
        if (!invite.header("Contact").isEmpty()) call.remoteTarget = SipMessage.uri(invite.header("Contact"));
        call.link = link;
        call.invite = invite;
        call.remoteCseq = invite.cseq();
        if (calls.size() >= maxCalls) {
            reply(call, invite, 486, "Busy Here", null);
            return;
        }
        calls.add(call);
        reply(call, invite, 180, "Ringing", null);
        callEvent(call, Call.State.IncomingReceived, "Incoming call");
    }

    /** A re-INVITE from the other side: sendonly or inactive holds us, anything else updates. */
    private void reInvited(Call call, SipMessage invite) {
        call.remoteCseq = invite.cseq();
        boolean held = invite.body.contains("a=sendonly") || invite.body.contains("a=inactive");
        reply(call, invite, 200, "OK", sdp(call.link, invite.body.contains("a=inactive") ? "inactive"
                : held ? "recvonly" : "sendrecv"));
        callEvent(call, held ? Call.State.PausedByRemote : Call.State.UpdatedByRemote,
                held ? "Paused by remote" : "Updated by remote");
    }

    // ---------------------------------------------------------------------
    // Transport
    // ---------------------------------------------------------------------

    /** What a client transaction's answer goes to. */
    private interface Handler {
        void onResponse(SipMessage response);
        void onFailure(Reason reason, int code, String phrase);
    }

    private static final Handler IGNORE = new Handler() {
        @Override public void onResponse(SipMessage response) { }
        @Override public void onFailure(Reason reason, int code, String phrase) { }
    };

    private static final class Transaction {
        final Handler handler;
        final long deadline;

        Transaction(Handler handler, long deadline) {
            this.handler = handler;
            this.deadline = deadline;
        }
    }

    private SipMessage request(String method, String uri, Link link) {
        return new SipMessage(method + " " + uri + " SIP/2.0")
                .add("Via", via(link))
                .add("Max-Forwards", "70")
                .add("User-Agent", userAgent);
    }

    private String via(Link link) {
        return "SIP/2.0/" + link.transport + " " + link.localHost() + ":" + link.localPort()
                + ";branch=z9hG4bK" + SipMessage.token() + ";rport";
    }

    private String contact(String user, Link link) {
        int port = "UDP".equals(link.transport) || tcpServer == null ? link.localPort() : tcpServer.getLocalPort();
        return "<sip:" + (user.isEmpty() ? "" : user + "@") + link.localHost() + ":" + port
                + ("UDP".equals(link.transport) ? "" : ";transport=" + link.transport.toLowerCase()) + ">";
    }

    /** Sends a request and waits for its answer as a client transaction. */
    private void send(SipMessage req, Link link, Handler handler) {
        try {
            // Each request is written once, even over UDP, and then waits out the full timeout;
            // Linphone's stack retransmits unanswered requests over UDP as RFC 3261 requires.
            link.send(req.toString());
            transactions.put(req.header("Call-ID") + "/" + req.header("CSeq"),
                    new Transaction(handler, System.currentTimeMillis() + TRANSACTION_TIMEOUT_MS));
        } catch (IOException e) {
            handler.onFailure(Reason.IOError, 0, String.valueOf(e.getMessage()));
        }
    }

    /** Sends a response or an ACK; nothing answers those. */
    private void transmit(SipMessage msg, Link link) {
        try {
            link.send(msg.toString());
        } catch (IOException ignored) {
            // The other side's retransmission or timeout takes over.
        }
    }

    /** host, port, transport of a "sip:host:port;transport=x" registrar address. */
    private static String[] server(String addr) {
        String transport = SipMessage.param(addr, "transport");
        String hostPort = SipMessage.uri(addr).replaceFirst("^sips?:", "");
        if (hostPort.contains("@")) hostPort = hostPort.substring(hostPort.indexOf('@') + 1);
        String host = hostPort;
        String port = "tls".equals(transport) ? "5061" : "5060";
        if (hostPort.startsWith("[")) {
            host = hostPort.substring(1, hostPort.indexOf(']'));
            if (hostPort.contains("]:")) port = hostPort.substring(hostPort.indexOf("]:") + 2);
        } else if (hostPort.contains(":")) {
            host = hostPort.substring(0, hostPort.indexOf(':'));
            port = hostPort.substring(hostPort.indexOf(':') + 1);
        }
        return new String[]{host, port, transport == null ? "udp" : transport.toLowerCase()};
    }

    /** The link to a destination: our UDP socket, or a (reused) TCP or TLS connection. */
    private Link link(String host, int port, String transport) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
        if ("udp".equals(transport)) {
            if (udp == null) throw new IOException("UDP transport is not started");
            return new UdpLink(address);
        }
        String key = transport + "/" + address;
        StreamLink link = streams.get(key);
        if (link == null || link.socket.isClosed()) {
            Socket socket = "tls".equals(transport) ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            try {
                socket.connect(address, 5000);
                if (socket instanceof SSLSocket) ((SSLSocket) socket).startHandshake();
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            link = new StreamLink(socket, transport.toUpperCase());
            streams.put(key, link);
        }
        return link;
    }

    /** Where a message goes and comes from. */
    abstract static class Link {
        final String transport;

        Link(String transport) { this.transport = transport; }

        abstract void send(String text) throws IOException;
        abstract String localHost();
        abstract int localPort();
    }

    private final class UdpLink extends Link {
        private final SocketAddress remote;

        UdpLink(SocketAddress remote) {
            super("UDP");
            this.remote = remote;
        }

        @Override
        void send(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(data, data.length, remote));
        }

        /** The address this machine reaches the other side from; connecting a UDP socket sends nothing. */
        @Override
        String localHost() {
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(remote);
                return probe.getLocalAddress().getHostAddress();
            } catch (IOException e) {
                return "127.0.0.1";
            }
        }

        @Override
        int localPort() { return udp.getLocalPort(); }
    }

    private final class StreamLink extends Link {
        final Socket socket;

        StreamLink(Socket socket, String transport) {
            super(transport);
            this.socket = socket;
            daemon("sip-" + transport.toLowerCase(), this::read);
        }

        @Override
        synchronized void send(String text) throws IOException {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        @Override
        String localHost() { return socket.getLocalAddress().getHostAddress(); }

        @Override
        int localPort() { return socket.getLocalPort(); }

        /** Splits the stream into messages by their Content-Length. */
        private void read() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (running) {
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    int b;
                    int matched = 0;
                    while (matched < 4 && (b = in.read()) >= 0) {
                        if (head.size() == 0 && (b == '\r' || b == '\n')) continue;
                        head.write(b);
                        matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
                    }
                    if (matched < 4) break;
                    String text = head.toString(StandardCharsets.UTF_8.name());
                    SipMessage msg = SipMessage.parse(text);
                    if (msg == null) continue;
                    String length = msg.header("Content-Length");
                    byte[] body = in.readNBytes(length.isEmpty() ? 0 : Integer.parseInt(length.trim()));
                    msg.body = new String(body, StandardCharsets.UTF_8);
                    inbox.add(new Object[]{msg, this});
                }
            } catch (IOException | RuntimeException ignored) {
                // The connection is gone; its transactions time out.
            }
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private void readUdp() {
        DatagramSocket socket = udp;
        byte[] buffer = new byte[65535];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (socket.isClosed()) return;
                continue;
            }
            SipMessage msg = SipMessage.parse(new String(packet.getData(), 0, packet.getLength(),
                    StandardCharsets.UTF_8));
            if (msg != null) inbox.add(new Object[]{msg, new UdpLink(packet.getSocketAddress())});
        }
    }

    private void acceptTcp() {
        ServerSocket server = tcpServer;
        while (running) {
            try {
                Socket socket = server.accept();
                synchronized (lock) {
                    StreamLink link = new StreamLink(socket, "TCP");
                    streams.put("tcp/" + socket.getRemoteSocketAddress(), link);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void closeSockets() {
        if (udp != null) udp.close();
        try {
            if (tcpServer != null) tcpServer.close();
        } catch (IOException ignored) { }
        for (StreamLink link : streams.values()) {
            try { link.socket.close(); } catch (IOException ignored) { }
        }
        streams.clear();
        udp = null;
        tcpServer = null;
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
