/*
 * Parses a typed SIP server address into host, port and transport in one pass. It cuts off a
 * ;transport= parameter, then a sip: or sips: scheme, then any path. It then splits the host from
 * the port, validates the host and fills in a default port. Failures throw InvalidAddressException
 * with an Error code, so callers can tell an empty address from a bad host or port. Result keeps
 * only the transport the address itself named, so the default transport changes the port but not
 * Result.transport.
 */
package com.lorlania.calls.sip;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalises the account "server address" into host/port/transport parts.
 *
 * Accepted shapes:
 *   sip.example.com
 *   sip.example.com:5080
 *   pbx.clinic.example:5061;transport=tls
 *   sip:sip.example.com:5080
 *   sips:sip.example.com;transport=tls
 *   192.168.1.12:5060
 *   [2001:db8::1]:5061        (IPv6 literal)
 *
 * Missing port defaults to 5060 for udp/tcp and 5061 for tls. Transports are
 * taken from a transport parameter, from a sips: scheme (tls), or default to
 * the given transport. Anything that is not a plausible hostname or IP is
 * rejected.
 */
public final class ServerAddressParser {
    private ServerAddressParser() {}

    public static final int DEFAULT_UDP_TCP_PORT = 5060;
    public static final int DEFAULT_TLS_PORT = 5061;

    /**
     * EMPTY covers blank input and an address that becomes empty once the scheme and path are
     * removed. An unsupported transport or scheme is reported as BAD_HOST.
     */
    public enum Error { EMPTY, BAD_HOST, BAD_PORT }

    public final static class InvalidAddressException extends Exception {
        public final Error error;
        InvalidAddressException(Error error, String message) {
            super(message);
            this.error = error;
        }
    }

    public final static class Result {
        public final String host;
        public final int port;
        public final String transport; // "udp" | "tcp" | "tls" | null (unspecified)
        /**
         * True only when the text carried a numeric port within 1 to 65535; a defaulted port
         * leaves it false.
         */
        public final boolean explicitPort;

        Result(String host, int port, String transport, boolean explicitPort) {
            this.host = host;
            this.port = port;
            this.transport = transport;
            this.explicitPort = explicitPort;
        }

        @Override
        public String toString() {
            return host + ":" + port + (transport == null ? "" : "/" + transport);
        }
    }

    // Hostname: dot-separated labels of letters/digits/hyphen, optional trailing dot.
    private static final Pattern HOSTNAME = Pattern.compile(
        "^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?$"
    );
    private static final Pattern IPV4 = Pattern.compile(
        "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$"
    );

    /**
     * Assumes udp, so a bare host with no port gets 5060.
     */
    public static Result parse(String raw) throws InvalidAddressException {
        return parse(raw, "udp");
    }

    /**
     * @param defaultTransport transport to assume when the address carries no
     *     ;transport= parameter and no sips: scheme. Ports follow the effective
     *     transport: 5061 for tls, 5060 otherwise.
     */
    public static Result parse(String raw, String defaultTransport) throws InvalidAddressException {
        if (raw == null || raw.trim().isEmpty()) {
            throw new InvalidAddressException(Error.EMPTY, "empty server address");
        }
        String s = raw.trim();

        String transport = null;
        int sep = s.toLowerCase(Locale.US).indexOf(";transport=");
        if (sep >= 0) {
            // Everything after the parameter name becomes the transport value, so
            // ";transport=tls;lr" is rejected as unsupported.
            transport = s.substring(sep + ";transport=".length()).trim().toLowerCase(Locale.US);
            s = s.substring(0, sep).trim();
            if (!transport.equals("udp") && !transport.equals("tcp") && !transport.equals("tls")) {
                throw new InvalidAddressException(Error.BAD_HOST, "unsupported transport " + transport);
            }
        }

        String lower = s.toLowerCase(Locale.US);
        // An explicit ;transport= wins over the scheme, so "sips:host;transport=tcp" keeps tcp and
        // defaults to port 5060.
        if (lower.startsWith("sips:")) {
            s = s.substring("sips:".length());
            if (transport == null) transport = "tls";
        } else if (lower.startsWith("sip:")) {
            s = s.substring("sip:".length());
        } else if (s.contains("://")) {
            throw new InvalidAddressException(Error.BAD_HOST, "unsupported scheme");
        }
        if (s.startsWith("//")) s = s.substring(2);

        // Drop any path after the host.
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        if (s.isEmpty()) {
            throw new InvalidAddressException(Error.EMPTY, "empty host");
        }

        String host;
        String portPart = null;
        boolean ipv6 = false;
        // The text between the brackets becomes the host, and only ":port" or nothing may follow.
        // For example, "[2001:db8::1]:5061" gives host 2001:db8::1 and port text 5061.
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) {
                throw new InvalidAddressException(Error.BAD_HOST, "unterminated IPv6 literal");
            }
            host = s.substring(1, close);
            String rest = s.substring(close + 1);
            if (rest.startsWith(":")) {
                portPart = rest.substring(1);
            } else if (!rest.isEmpty()) {
                throw new InvalidAddressException(Error.BAD_HOST, "trailing text after IPv6 literal");
            }
            ipv6 = true;
        } else {
            int colon = s.lastIndexOf(':');
            if (colon >= 0) {
                // More than one colon without brackets is a bare IPv6 address: ambiguous port.
                if (s.indexOf(':') != colon) {
                    throw new InvalidAddressException(Error.BAD_HOST, "IPv6 addresses need brackets");
                }
                host = s.substring(0, colon);
                // A trailing colon, as in "host:", leaves empty port text, which later falls back
                // to the default port.
                portPart = s.substring(colon + 1);
            } else {
                host = s;
            }
        }
        host = host.trim();

        // Bracketed IPv6 hosts get only a character check (hex digits, colons, dots and %), not a
        // structural one. Other hosts must be a dotted IPv4 address or, unless made only of digits
        // and dots, match HOSTNAME.
        boolean hostOk = ipv6
            ? host.matches("^[0-9A-Fa-f:.%]+$")
            : IPV4.matcher(host).matches()
                || (HOSTNAME.matcher(host).matches() && !host.matches("^[0-9.]+$"));
        if (host.isEmpty() || !hostOk) {
            throw new InvalidAddressException(Error.BAD_HOST, "not a host name or IP address: " + host);
        }

        // The address's own transport wins, then defaultTransport, then udp. For example,
        // parse("pbx.example", "TLS") gives port 5061 while Result.transport stays null.
        String effectiveTransport = transport != null ? transport
            : (defaultTransport != null ? defaultTransport.toLowerCase(Locale.US) : "udp");
        int port = effectiveTransport.equals("tls") ? DEFAULT_TLS_PORT : DEFAULT_UDP_TCP_PORT;
        boolean explicit = false;
        if (portPart != null && !portPart.trim().isEmpty()) {
            try {
                port = Integer.parseInt(portPart.trim());
            } catch (NumberFormatException e) {
                throw new InvalidAddressException(Error.BAD_PORT, "not a port: " + portPart);
            }
            // Values like 0, 70000 or -1 parse as integers but fail here with BAD_PORT.
            if (port < 1 || port > 65535) {
                throw new InvalidAddressException(Error.BAD_PORT, "port out of range: " + port);
            }
            explicit = true;
        }

        // This is the transport named in the address, not effectiveTransport, so callers apply
        // their own default when it is null.
        return new Result(host, port, transport, explicit);
    }
}
