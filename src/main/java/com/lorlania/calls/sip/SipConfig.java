/*
 * Holds one SIP account in mutable public fields; the full constructor replaces nulls with empty
 * strings, or udp for transport. validate checks the fields in a fixed order and reports the first
 * problem, delegating to ServerAddressParser and SipUriBuilder. host, proxyAddress and identityUri
 * build from the same parse and fall back to the raw text when parsing fails.
 */
package com.lorlania.calls.sip;

/**
 * Native SIP account settings: server address, extension, password,
 * display name and transport.
 */
public final class SipConfig {
    public String serverAddress = "";
    public String extension = "";
    public String password = "";
    public String displayName = "";
    public String transport = "udp";

    public SipConfig() {}

    public SipConfig(String serverAddress, String extension, String password, String displayName, String transport) {
        this.serverAddress = serverAddress == null ? "" : serverAddress;
        this.extension = extension == null ? "" : extension;
        this.password = password == null ? "" : password;
        this.displayName = displayName == null ? "" : displayName;
        this.transport = transport == null ? "udp" : transport;
    }

    public enum Error {
        OK,
        SERVER_EMPTY,
        SERVER_INVALID,
        EXTENSION_EMPTY,
        EXTENSION_INVALID,
        PASSWORD_EMPTY
    }

    public boolean isComplete() {
        return validate() == Error.OK;
    }

    /**
     * Order decides which error is reported, so a blank server and a blank password yield
     * SERVER_EMPTY. An address like "sip:" alone parses to Error.EMPTY and so also reports
     * SERVER_EMPTY.
     */
    public Error validate() {
        if (serverAddress == null || serverAddress.trim().isEmpty()) {
            return Error.SERVER_EMPTY;
        }
        try {
            ServerAddressParser.parse(serverAddress, transport);
        } catch (ServerAddressParser.InvalidAddressException e) {
            return e.error == ServerAddressParser.Error.EMPTY ? Error.SERVER_EMPTY : Error.SERVER_INVALID;
        }
        if (extension == null || extension.trim().isEmpty()) {
            return Error.EXTENSION_EMPTY;
        }
        try {
            SipUriBuilder.normalizeExtension(extension);
        } catch (SipUriBuilder.InvalidNumberException e) {
            return Error.EXTENSION_INVALID;
        }
        // The password is not trimmed, so one made only of spaces counts as present.
        if (password == null || password.isEmpty()) {
            return Error.PASSWORD_EMPTY;
        }
        return Error.OK;
    }

    /** Bare host of {@link #serverAddress}, or the trimmed raw value if it does not parse. */
    public String host() {
        try {
            return ServerAddressParser.parse(serverAddress, transport).host;
        } catch (ServerAddressParser.InvalidAddressException e) {
            return serverAddress == null ? "" : serverAddress.trim();
        }
    }

    /** Proxy URI: carries host, port and transport when the address parses. */
    public String proxyAddress() {
        try {
            ServerAddressParser.Result r = ServerAddressParser.parse(serverAddress, transport);
            // The parser leaves transport null when the address named none, so the account setting
            // fills in. For example, "pbx.example:5080" with tcp gives
            // sip:pbx.example:5080;transport=tcp.
            String effectiveTransport = r.transport != null ? r.transport : transport;
            return "sip:" + uriHost() + ":" + r.port + ";transport=" + effectiveTransport;
        } catch (ServerAddressParser.InvalidAddressException e) {
            // The fallback embeds the server text untrimmed and unvalidated.
            return "sip:" + serverAddress + ";transport=" + transport;
        }
    }

    /** bare AOR identity URI this account registers (e.g. sip:1001@domain.example). */
    public String identityUri() {
        try {
            // host() already falls back to the trimmed raw address. If the extension is rejected,
            // the fallback uses the raw extension text.
            return SipUriBuilder.identityUri(extension, uriHost());
        } catch (SipUriBuilder.InvalidNumberException e) {
            return "sip:" + extension + "@" + uriHost();
        }
    }

    /** {@link #host()} as a SIP URI carries it: an IPv6 literal goes back in its brackets. */
    String uriHost() {
        String host = host();
        return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
    }

    public SipConfig copy() {
        // Passing fields through the full constructor also reapplies its null defaults to the
        // copy.
        return new SipConfig(serverAddress, extension, password, displayName, transport);
    }
}
