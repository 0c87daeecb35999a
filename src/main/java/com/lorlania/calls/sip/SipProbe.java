/*
 * Sends one SIP OPTIONS request and reduces whatever happens to a Result value. probe parses the
 * address, picks a transport, and then calls either probeUdp or probeTcp. probeTcp hands its
 * connected socket to exchange. Both paths build the request with optionsRequest, using fresh
 * randomToken values each time. Each attempt opens and closes its own socket, so no state is
 * shared between calls.
 */
package com.lorlania.calls.sip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends a single SIP OPTIONS request to a server address and reports its
 * reachability.
 *
 * <p>The probe uses its own short-lived socket: UDP uses
 * {@link DatagramSocket} directly; TCP/TLS uses {@link Socket}/
 * {@link javax.net.ssl.SSLSocket}.
 */
public final class SipProbe {

    /**
     * BAD_ADDRESS comes only from a parser exception and UNKNOWN_HOST only from name resolution.
     * NO_RESPONSE covers timeouts, all other I/O failures, and replies that do not begin with a
     * SIP status line.
     */
    public enum Result {
        /** A response starting with a SIP status line came back. */
        REACHABLE,
        /** Address parsed fine but nothing answered within the timeout. */
        NO_RESPONSE,
        /** Hostname did not resolve at all. */
        UNKNOWN_HOST,
        /** The address string itself could not be parsed. */
        BAD_ADDRESS
    }

    private SipProbe() {}

    /**
     * Never throws a checked exception, because every failure path ends in one of the Result
     * values. A timeoutMillis below 500 is raised to 500 further down.
     */
    public static Result probe(String serverAddress, String transportPreference, int timeoutMillis) {
        ServerAddressParser.Result parsed;
        try {
            parsed = ServerAddressParser.parse(serverAddress, transportPreference);
        } catch (ServerAddressParser.InvalidAddressException e) {
            return Result.BAD_ADDRESS;
        }
        // An explicit preference wins, then the transport found in the address, then "udp". For
        // example, a null preference with an address that gave no transport probes over UDP.
        String transport = transportPreference != null
                ? transportPreference
                : (parsed.transport != null ? parsed.transport : "udp");

        // The comparisons are exact, so only "tcp" and "tls" take the socket path. Any other
        // string, including different casing, is probed over UDP.
        try {
            return "tcp".equals(transport)
                    || "tls".equals(transport)
                    ? probeTcp(parsed.host, parsed.port, timeoutMillis,
                            "tls".equals(transport))
                    : probeUdp(parsed.host, parsed.port, timeoutMillis);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it has to be caught first to
            // be reported separately.
            return Result.UNKNOWN_HOST;
        } catch (IOException e) {
            // Connection refused, connect timeouts and TLS handshake failures all end up here as
            // NO_RESPONSE.
            return Result.NO_RESPONSE;
        }
    }

    // ---------------------------------------------------------------------
    // UDP
    // ---------------------------------------------------------------------
    private static Result probeUdp(String host, int port, int timeoutMillis) throws IOException {
        // Resolves the host before the socket exists, so a bad hostname fails here with
        // UnknownHostException.
        InetAddress address = InetAddress.getByName(host);
        // The branch, Call-ID and tag are all regenerated per probe. The branch always starts with
        // the same fixed prefix followed by 16 hex characters.
        String request = optionsRequest(host, port, "UDP", "z9hG4bK" + randomToken(),
                randomToken() + "@probe.invalid", randomToken());
        byte[] payload = request.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Enforces a 500 ms floor: a requested 200 ms becomes 500 ms, while 3000 ms stays 3000
            // ms.
            socket.setSoTimeout(Math.max(500, timeoutMillis));
            socket.send(new DatagramPacket(payload, payload.length, address, port));
            // A reply longer than 2048 bytes is cut to the buffer size. Only its opening
            // characters are examined, so that is enough here.
            byte[] buffer = new byte[2048];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            try {
                // Blocks until the first datagram arrives on this socket or the timeout expires.
                socket.receive(response);
            } catch (SocketTimeoutException e) {
                return Result.NO_RESPONSE;
            }
            String text = new String(response.getData(), 0, response.getLength(), StandardCharsets.UTF_8);
            // Only the start of the text is checked. Any reply beginning with "SIP/2.0" counts,
            // whatever its status code.
            return text.startsWith("SIP/2.0") ? Result.REACHABLE : Result.NO_RESPONSE;
        }
    }

    // ---------------------------------------------------------------------
    // TCP / TLS
    // ---------------------------------------------------------------------
    private static Result probeTcp(String host, int port, int timeoutMillis, boolean tls) throws IOException {
        // createSocket() returns an unconnected socket, so the connect call below can apply its
        // own timeout. The TLS handshake then happens on first use of the streams inside exchange.
        if (tls) {
            try (Socket socket = SSLSocketFactory.getDefault().createSocket()) {
                // The connect timeout and the read timeout each receive the 500 ms floor. A slow
                // server can therefore take up to about twice the timeout before the method
                // returns.
                socket.connect(new InetSocketAddress(host, port), Math.max(500, timeoutMillis));
                socket.setSoTimeout(Math.max(500, timeoutMillis));
                return exchange(socket, host, port, "TLS");
            }
        } else {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), Math.max(500, timeoutMillis));
                socket.setSoTimeout(Math.max(500, timeoutMillis));
                return exchange(socket, host, port, "TCP");
            }
        }
    }

    /**
     * Writes the whole request, then makes one blocking read. The caller owns the socket and
     * closes it.
     */
    private static Result exchange(Socket socket, String host, int port, String transport) throws IOException {
        String request = optionsRequest(host, port, transport, "z9hG4bK" + randomToken(),
                randomToken() + "@probe.invalid", randomToken());
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[2048];
        int read;
        try {
            // Only the bytes delivered by this single read are inspected. A later segment of the
            // reply is never looked at.
            read = in.read(buffer);
        } catch (SocketTimeoutException e) {
            return Result.NO_RESPONSE;
        }
        // A return of -1 means the peer closed the connection without sending anything.
        if (read <= 0) {
            return Result.NO_RESPONSE;
        }
        String text = new String(buffer, 0, read, StandardCharsets.UTF_8);
        return text.startsWith("SIP/2.0") ? Result.REACHABLE : Result.NO_RESPONSE;
    }

    /**
     * Builds a minimal OPTIONS request whose Via names the transport it goes over, so the server
     * answers on that same transport. The branch, Call-ID and tag values are
     * only for uniqueness, not security material — this is a reachability
     * probe, not an authenticated registration.
     */
    static String optionsRequest(String host, int port, String transport, String branch,
                                 String callId, String tag) {
        // The port is left out when it is 5060. For example, host "pbx" with port 5060 gives
        // "sip:pbx", and with port 5080 gives "sip:pbx:5080".
        String target = "sip:" + host + (port == ServerAddressParser.DEFAULT_UDP_TCP_PORT ? "" : ":" + port);
        // Every line ends in CRLF, and the extra CRLF after Content-Length closes the header
        // block. Content-Length is 0, so the request has no body.
        return "OPTIONS " + target + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + localHostPort() + ";branch=" + branch + ";rport\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:probe@" + host + ">;tag=" + tag + "\r\n"
                + "To: <" + target + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: 1 OPTIONS\r\n"
                + "Contact: <sip:probe@" + localHostPort() + ">\r\n"
                + "User-Agent: SampleDialer/1.0\r\n"
                + "Accept: application/sdp\r\n"
                + "Content-Length: 0\r\n\r\n";
    }

    /**
     * A fixed host:port value placed in both the Via and Contact headers.
     */
    private static String localHostPort() {
        return "probe.invalid:5060";
    }

    private static String randomToken() {
        // 16 hex chars; collisions are irrelevant for a reachability probe.
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        // Each of the 16 positions draws one of the 16 hex digits from a Random created for this
        // call.
        for (int i = 0; i < 16; i++) {
            builder.append("0123456789abcdef".charAt(random.nextInt(16)));
        }
        return builder.toString();
    }
}
