/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK. This file is the stand-in's own
 * SIP message: parsing, building and the digest answer to a challenge.
 */
package org.linphone.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** One SIP request or response: start line, headers in order, body. */
final class SipMessage {
    private static final Random RANDOM = new Random();

    final String startLine;
    private final List<String[]> headers = new ArrayList<>();
    String body = "";

    SipMessage(String startLine) { this.startLine = startLine; }

    /** Parses one message; null when the text is no SIP message. */
    static SipMessage parse(String text) {
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        String[] lines = head.split("\r\n");
        if (lines.length == 0 || !(lines[0].startsWith("SIP/2.0 ") || lines[0].endsWith(" SIP/2.0"))) return null;
        SipMessage m = new SipMessage(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) m.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        m.body = end < 0 ? "" : text.substring(end + 4);
        return m;
    }

    boolean isRequest() { return !startLine.startsWith("SIP/2.0 "); }

    /** The request's method, or for a response the method its CSeq names. */
    String method() {
        return isRequest() ? startLine.split(" ")[0] : header("CSeq").split(" ")[1];
    }

    String requestUri() { return startLine.split(" ")[1]; }

    int status() { return Integer.parseInt(startLine.split(" ")[1]); }

    String phrase() {
        String[] parts = startLine.split(" ", 3);
        return parts.length > 2 ? parts[2] : "";
    }

    int cseq() { return Integer.parseInt(header("CSeq").split(" ")[0].trim()); }

    /** First value of a header, matched without case; "" when absent. */
    String header(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return "";
    }

    List<String> headers(String name) {
        List<String> out = new ArrayList<>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) out.add(h[1]);
        }
        return out;
    }

    SipMessage add(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    /** A response to this request, carrying its Via, From, To (tagged), Call-ID and CSeq. */
    SipMessage response(int code, String phrase, String toTag) {
        SipMessage r = new SipMessage("SIP/2.0 " + code + " " + phrase);
        for (String via : headers("Via")) r.add("Via", via);
        String to = header("To");
        if (toTag != null && param(to, "tag") == null) to = to + ";tag=" + toTag;
        r.add("From", header("From")).add("To", to).add("Call-ID", header("Call-ID"))
                .add("CSeq", header("CSeq"));
        return r;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return sb.append(body).toString();
    }

    /** A header parameter such as tag or branch; null when absent. */
    static String param(String value, String name) {
        String rest = value.contains(">") ? value.substring(value.lastIndexOf('>')) : value;
        for (String p : rest.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return p.substring(eq + 1).trim();
        }
        return null;
    }

    /** The URI of a name-addr ("Name" <sip:a@b>;tag=x gives sip:a@b) or of a bare URI. */
    static String uri(String value) {
        int lt = value.indexOf('<');
        if (lt >= 0) return value.substring(lt + 1, value.indexOf('>', lt));
        int semi = value.indexOf(';');
        return (semi >= 0 ? value.substring(0, semi) : value).trim();
    }

    /** The user part of a SIP URI, or "" when it has none. */
    static String user(String uri) {
        int colon = uri.indexOf(':');
        int at = uri.indexOf('@');
        return at > colon ? uri.substring(colon + 1, at) : "";
    }

    static String token() { return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE); }

    /** A parameter of a Digest challenge (realm, nonce, qop, opaque, algorithm). */
    static String challengeParam(String challenge, String name) {
        int i = challenge.toLowerCase(Locale.US).indexOf(name + "=");
        while (i > 0 && Character.isLetter(challenge.charAt(i - 1))) {
            i = challenge.toLowerCase(Locale.US).indexOf(name + "=", i + 1);
        }
        if (i < 0) return null;
        String v = challenge.substring(i + name.length() + 1).trim();
        if (v.startsWith("\"")) return v.substring(1, v.indexOf('"', 1));
        int comma = v.indexOf(',');
        return (comma >= 0 ? v.substring(0, comma) : v).trim();
    }

    /** The Authorization value answering an MD5 digest challenge (RFC 2617, with or without qop=auth). */
    static String digest(String challenge, String method, String uri, String user, String password, String ha1) {
        String realm = challengeParam(challenge, "realm");
        String nonce = challengeParam(challenge, "nonce");
        String qop = challengeParam(challenge, "qop");
        String opaque = challengeParam(challenge, "opaque");
        String a1 = ha1 != null ? ha1 : md5(user + ":" + realm + ":" + password);
        String a2 = md5(method + ":" + uri);
        String value = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", algorithm=MD5";
        if (qop != null && qop.contains("auth")) {
            String cnonce = token();
            value += ", response=\"" + md5(a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2)
                    + "\", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
        } else {
            value += ", response=\"" + md5(a1 + ":" + nonce + ":" + a2) + "\"";
        }
        return opaque == null ? value : value + ", opaque=\"" + opaque + "\"";
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
