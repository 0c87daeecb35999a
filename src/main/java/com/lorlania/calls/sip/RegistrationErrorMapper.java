/*
 * Turns a registration status label and a free-text detail string into one Cause by
 * case-insensitive matching. Nulls become empty strings and both inputs are lowercased before any
 * check. Checks run in a fixed order and the first match wins. mapCallFailure reuses map for calls
 * that are known to have failed.
 */
package com.lorlania.calls.sip;

import java.util.Locale;

/**
 * Pure mapping from a SIP registration status label and a detail string to a
 * registration-failure cause. Detail text is checked first for TLS problems,
 * then status labels and detail text together for the remaining causes.
 */
public final class RegistrationErrorMapper {
    private RegistrationErrorMapper() {}

    /**
     * Which cause wins when several could match is decided by the order of the checks in map, not
     * by the order of these constants.
     */
    public enum Cause {
        NONE,          // no error (success)
        AUTH,          // 401 — bad credentials
        FORBIDDEN,     // 403 — server refuses
        NOT_FOUND,     // 404 — unknown extension
        TIMEOUT,       // no response / server timeout / 408
        NETWORK,       // connection refused / host unreachable / no network
        SERVER_BUSY,   // 503 / 502 / 500 server error
        TLS,           // transport/handshake failure (any transport)
        UNKNOWN        // anything unrecognised
    }

    /**
     * Status labels are compared whole after lowercasing, while detail text is searched by
     * substring. For example, ("NoResponse", null) becomes TIMEOUT, and a detail of "tls handshake
     * 401" becomes TLS because TLS is tested before AUTH.
     */
    public static Cause map(String status, String detail) {
        // Locale.US keeps the lowercasing independent of the device locale, so labels like
        // "unauthorized" still compare equal under locales with special casing rules for i.
        String st = status == null ? "" : status.toLowerCase(Locale.US);
        String d = detail == null ? "" : detail.toLowerCase(Locale.US);

        // A "none" status with no detail means there is no error.
        if (st.equals("none") && d.isEmpty()) return Cause.NONE;

        // TLS failures are recognised from the detail text only.
        if (d.contains("tls") || d.contains("ssl") || d.contains("handshake") || d.contains("certificate")) return Cause.TLS;
        if (st.equals("unauthorized") || d.contains("401") || d.contains("unauthorized")) return Cause.AUTH;
        if (st.equals("forbidden") || d.contains("403") || d.contains("forbidden")) return Cause.FORBIDDEN;
        if (st.equals("notfound") || d.contains("404")) return Cause.NOT_FOUND;
        if (st.equals("ioerror") || st.equals("nonetwork")
                || d.contains("connection refused") || d.contains("network is unreachable") || d.contains("host is unreachable")) return Cause.NETWORK;
        if (st.equals("noresponse") || st.equals("servertimeout") || d.contains("408") || d.contains("timeout") || d.contains("timed out")) return Cause.TIMEOUT;
        if (st.equals("temporarilyunavailable") || st.equals("badgateway") || d.contains("503") || d.contains("502") || d.contains("500")) return Cause.SERVER_BUSY;
        // An unrecognised status with no matching detail ends here. So does a "none" status whose
        // non-empty detail matched no rule.
        return Cause.UNKNOWN;
    }

    /**
     * Classify a failed call. Same as {@link #map}, except that a result of
     * NONE is reported as UNKNOWN, since a failed call always has some cause.
     */
    public static Cause mapCallFailure(String status, String detail) {
        // map returns NONE only for a "none" status with empty detail, so that is the only input
        // this changes.
        Cause c = map(status, detail);
        return c == Cause.NONE ? Cause.UNKNOWN : c;
    }
}
