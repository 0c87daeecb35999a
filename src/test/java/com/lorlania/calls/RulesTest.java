/*
 * Checks the pure rules the app's SIP setup rests on: address parsing, number and URI
 * normalisation, mapping of failures to causes, config validation order, call-log formatting and
 * the choice of error messages. Most tests call static helpers with literal inputs and compare the
 * result against expected strings or enum values. The last test starts a PBX through AppHost and
 * probes it over TCP alongside two local server sockets. It stops the PBX in a finally block, so a
 * failed assertion does not leave the PBX running.
 */
package com.lorlania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorlania.calls.call.CallLogFormatter;
import com.lorlania.calls.sip.RegistrationErrorMapper;
import com.lorlania.calls.sip.RegistrationErrorMapper.Cause;
import com.lorlania.calls.sip.ServerAddressParser;
import com.lorlania.calls.sip.SipConfig;
import com.lorlania.calls.sip.SipProbe;
import com.lorlania.calls.sip.SipUriBuilder;
import com.lorlania.calls.util.ErrorMessages;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The rules the jobs rest on, in plain Java. */
public class RulesTest {

    /**
     * Compares through toString, which the cases below show as host:port plus a /transport suffix
     * only when the raw text itself named a transport or used the sips scheme.
     */
    private static String parsed(String raw, String transport) throws Exception {
        return ServerAddressParser.parse(raw, transport).toString();
    }

    /**
     * Always parses with udp, so only the address text is under test; reaching the AssertionError
     * means the parser accepted text the caller expected it to reject.
     */
    private static ServerAddressParser.Error parseError(String raw) {
        try {
            ServerAddressParser.parse(raw, "udp");
        } catch (ServerAddressParser.InvalidAddressException e) {
            return e.error;
        }
        throw new AssertionError("accepted " + raw);
    }

    @Test
    public void serverAddressShapesPortsAndErrors() throws Exception {
        // With no port in the text, the default port follows the transport argument (5060 for udp,
        // 5061 for tls) and no suffix is added.
        assertEquals("sip.example.com:5060", parsed("sip.example.com", "udp"));
        assertEquals("sip.example.com:5061", parsed("sip.example.com", "tls"));
        // Surrounding spaces and the sip: scheme are stripped, and a transport parameter overrides
        // the udp argument and is lowercased.
        assertEquals("pbx.example:5080/tcp", parsed(" sip:pbx.example:5080;transport=TCP ", "udp"));
        // sips: implies tls on 5061 unless a transport parameter says otherwise, as the next case
        // shows with tcp falling back to 5060.
        assertEquals("pbx.example:5061/tls", parsed("sips:pbx.example", "udp"));
        assertEquals("pbx.example:5060/tcp", parsed("sips:pbx.example;transport=tcp", "udp"));
        // Anything from a slash onward is dropped.
        assertEquals("192.168.1.12:5060", parsed("192.168.1.12/path", "udp"));
        // A bracketed IPv6 literal prints without brackets, while the unbracketed form is rejected
        // below as BAD_HOST.
        assertEquals("2001:db8::1:5061", parsed("[2001:db8::1]:5061", "udp"));
        // A trailing colon with nothing after it does not count as an explicit port.
        assertEquals(false, ServerAddressParser.parse("pbx.example:", "udp").explicitPort);

        // Blank text and a bare scheme both count as empty.
        assertEquals(ServerAddressParser.Error.EMPTY, parseError("  "));
        assertEquals(ServerAddressParser.Error.EMPTY, parseError("sip:"));
        assertEquals(ServerAddressParser.Error.BAD_HOST, parseError("2001:db8::1"));
        assertEquals(ServerAddressParser.Error.BAD_HOST, parseError("[2001:db8::1"));
        assertEquals(ServerAddressParser.Error.BAD_HOST, parseError("bad_host"));
        // A foreign scheme and an unaccepted transport are both reported as BAD_HOST rather than
        // as errors of their own.
        assertEquals(ServerAddressParser.Error.BAD_HOST, parseError("http://pbx.example"));
        assertEquals(ServerAddressParser.Error.BAD_HOST, parseError("pbx.example;transport=ws"));
        // An out-of-range port and a port containing letters both fail as BAD_PORT.
        assertEquals(ServerAddressParser.Error.BAD_PORT, parseError("pbx.example:70000"));
        assertEquals(ServerAddressParser.Error.BAD_PORT, parseError("pbx.example:50a"));
    }

    @Test
    public void sipUrisNormaliseDialAndDisplay() throws Exception {
        // Spaces and dashes are removed, while the empty string, eleven digits and a dot are all
        // refused.
        assertEquals("1003", SipUriBuilder.normalizeExtension(" 10-03 "));
        for (String bad : new String[]{"", "12345678901", "10.03"}) {
            try {
                SipUriBuilder.normalizeExtension(bad);
                fail("accepted " + bad);
            } catch (SipUriBuilder.InvalidNumberException expected) { }
        }
        assertEquals("sip:1001@pbx", SipUriBuilder.identityUri("1001", "pbx"));
        // Spaces go, a leading plus stays, and the given domain is filled in; a target with its
        // own host keeps it, and one already carrying a scheme, in any letter case, passes through
        // unchanged.
        assertEquals("sip:+1555@pbx", SipUriBuilder.dialTarget("+1 555", "pbx"));
        assertEquals("sip:1003@other", SipUriBuilder.dialTarget("1003@other", "pbx"));
        assertEquals("SIP:1003@x", SipUriBuilder.dialTarget("SIP:1003@x", "pbx"));
        // Unlike normalizeExtension, dialTarget refuses a dash.
        try {
            SipUriBuilder.dialTarget("555-1234", "pbx");
            fail("dialled a dash");
        } catch (SipUriBuilder.InvalidNumberException expected) { }
        // The user part is pulled out of a header value or tel URI, dropping the display name,
        // brackets and parameters; null gives an empty string.
        assertEquals("1003", SipUriBuilder.displayNumber("\"Alice\" <sip:1003@host>;tag=x"));
        assertEquals("+1555", SipUriBuilder.displayNumber("tel:+1555;ext=2"));
        assertEquals("", SipUriBuilder.displayNumber(null));
    }

    @Test
    public void errorMapperChecksInItsOrder() {
        // NONE needs both a None reason and an empty message; any message text turns it into
        // UNKNOWN.
        assertEquals(Cause.NONE, RegistrationErrorMapper.map("None", ""));
        assertEquals(Cause.UNKNOWN, RegistrationErrorMapper.map("None", "odd"));
        // The message is weighed before the reason: a TLS mention beats Unauthorized, and a 401 in
        // the text gives AUTH although the reason is Forbidden.
        assertEquals(Cause.TLS, RegistrationErrorMapper.map("Unauthorized", "tls handshake 401"));
        assertEquals(Cause.AUTH, RegistrationErrorMapper.map("Forbidden", "Unauthorized (SIP 401)"));
        assertEquals(Cause.FORBIDDEN, RegistrationErrorMapper.map("Forbidden", ""));
        assertEquals(Cause.NOT_FOUND, RegistrationErrorMapper.map("NotFound", "SIP 404"));
        // IOError gives NETWORK despite the words timed out, and a null message is accepted.
        assertEquals(Cause.NETWORK, RegistrationErrorMapper.map("IOError", "timed out"));
        assertEquals(Cause.TIMEOUT, RegistrationErrorMapper.map("NoResponse", null));
        assertEquals(Cause.SERVER_BUSY, RegistrationErrorMapper.map("BadGateway", ""));
        // Call failures, Busy Here included, stay UNKNOWN.
        assertEquals(Cause.UNKNOWN, RegistrationErrorMapper.mapCallFailure("None", ""));
        assertEquals(Cause.UNKNOWN, RegistrationErrorMapper.mapCallFailure("Busy", "Busy Here"));
    }

    @Test
    public void configValidatesInItsOrder() {
        // validate reports the first failing field in the order server, extension, password; the
        // second case shows a server error winning even with an extension filled in.
        assertEquals(SipConfig.Error.SERVER_EMPTY, new SipConfig(" ", "", "", "", "udp").validate());
        assertEquals(SipConfig.Error.SERVER_EMPTY, new SipConfig("sip:", "x", "", "", "udp").validate());
        assertEquals(SipConfig.Error.SERVER_INVALID, new SipConfig("bad host", "", "", "", "udp").validate());
        assertEquals(SipConfig.Error.EXTENSION_EMPTY, new SipConfig("pbx", " ", "", "", "udp").validate());
        assertEquals(SipConfig.Error.EXTENSION_INVALID, new SipConfig("pbx", "1a", "", "", "udp").validate());
        assertEquals(SipConfig.Error.PASSWORD_EMPTY, new SipConfig("pbx", "1001", "", "", "udp").validate());
        // A whitespace-only password passes, the extension is normalised to 1001, and the identity
        // URI keeps the host but drops the port.
        SipConfig ok = new SipConfig("pbx:5080", "10-01", " ", "", "tcp");
        assertEquals(SipConfig.Error.OK, ok.validate());
        assertEquals("sip:pbx:5080;transport=tcp", ok.proxyAddress());
        assertEquals("sip:1001@pbx", ok.identityUri());
        // IPv6 hosts keep their brackets in both URIs, unlike the parser's toString.
        SipConfig ipv6 = new SipConfig("[2001:db8::1]:5061", "1001", "x", "", "udp");
        assertEquals("sip:[2001:db8::1]:5061;transport=udp", ipv6.proxyAddress());
        assertEquals("sip:1001@[2001:db8::1]", ipv6.identityUri());
    }

    @Test
    public void callLogFormats() {
        // Minutes are unpadded below an hour, and an hour field appears from 3600 seconds on.
        assertEquals("0:00", CallLogFormatter.formatDuration(0));
        assertEquals("1:05", CallLogFormatter.formatDuration(65));
        assertEquals("59:59", CallLogFormatter.formatDuration(3599));
        assertEquals("1:00:00", CallLogFormatter.formatDuration(3600));
        assertEquals("07:03", CallLogFormatter.formatClock(7, 3));
        // The cases fit rounding the gap up to whole days of 1000: gaps of 1 and 1000 give 1, 1001
        // gives 2, and a gap of 0 gives 0.
        long day = 1000;
        assertEquals(0, CallLogFormatter.dayBucket(5000, 5000, day));
        assertEquals(1, CallLogFormatter.dayBucket(4999, 5000, day));
        assertEquals(1, CallLogFormatter.dayBucket(4000, 5000, day));
        assertEquals(2, CallLogFormatter.dayBucket(3999, 5000, day));
    }

    @Test
    public void errorMessagesPickTheirStrings() {
        // NONE and null fall back to the unknown message, and forCall sends AUTH to the generic
        // failure.
        assertEquals(R.string.error_auth, ErrorMessages.forRegistration(Cause.AUTH));
        assertEquals(R.string.error_unknown, ErrorMessages.forRegistration(Cause.NONE));
        assertEquals(R.string.error_unknown, ErrorMessages.forRegistration(null));
        assertEquals(R.string.error_call_unavailable, ErrorMessages.forCall(Cause.NOT_FOUND));
        assertEquals(R.string.error_call_busy, ErrorMessages.forCall(Cause.SERVER_BUSY));
        assertEquals(R.string.error_call_failed, ErrorMessages.forCall(Cause.AUTH));
    }

    @Test
    public void probeOverTcpAndBadAddresses() throws Exception {
        AppHost host = new AppHost();
        int port = host.startPbx("-t", "t1");
        // silent listens but never accepts, so nothing ever answers; byVia accepts once and
        // answers only a TCP Via.
        try (ServerSocket silent = new ServerSocket(0); ServerSocket byVia = new ServerSocket(0)) {
            assertEquals(SipProbe.Result.REACHABLE, SipProbe.probe("127.0.0.1:" + port, "tcp", 3000));
            new Thread(() -> {
                // Answers on the connection only when the Via names TCP, as RFC 3261 has a server do.
                try (Socket s = byVia.accept()) {
                    byte[] request = new byte[2048];
                    int n = s.getInputStream().read(request);
                    if (new String(request, 0, n, StandardCharsets.UTF_8).contains("Via: SIP/2.0/TCP ")) {
                        s.getOutputStream().write("SIP/2.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                    // Keeps the connection open until the probe closes it.
                    s.getInputStream().read();
                } catch (IOException ignored) { }
            }).start();
            // Passes only if the probe's request names TCP in its Via, since otherwise the thread
            // sends nothing.
            assertEquals(SipProbe.Result.REACHABLE, SipProbe.probe("127.0.0.1:" + byVia.getLocalPort(), "tcp", 1000));
            assertEquals(SipProbe.Result.NO_RESPONSE, SipProbe.probe("127.0.0.1:" + silent.getLocalPort(), "tcp", 600));
            // The same PBX port reached over tls gets no answer.
            assertEquals(SipProbe.Result.NO_RESPONSE, SipProbe.probe("sip:127.0.0.1:" + port, "tls", 1000));
            // Port 0 counts as a bad address rather than an unreachable one.
            assertEquals(SipProbe.Result.BAD_ADDRESS, SipProbe.probe("pbx.example:0", "udp", 1000));
        } finally {
            host.stopPbx();
        }
    }
}
