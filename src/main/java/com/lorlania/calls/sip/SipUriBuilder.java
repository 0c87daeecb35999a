/*
 * Turns user-typed extensions and dial strings into SIP URIs, and SIP strings back into display
 * text, using only string operations. normalizeExtension is the validation step that identityUri
 * relies on. dialTarget applies its own looser rules, and displayNumber never rejects input.
 */
package com.lorlania.calls.sip;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Pure string/URI handling for the extension number. Kept separate from
 * anything that can reach the network.
 *
 * <p>A "number" here is just a SIP extension (e.g. {@code 1003}). Anything
 * that does not match {@link #EXTENSION} is rejected here, before it is ever
 * handed to the SIP stack.
 */
public final class SipUriBuilder {

    /** An extension is 1-10 digits. */
    private static final Pattern EXTENSION = Pattern.compile("^[0-9]{1,10}$");

    /** Characters allowed in a dialled number once formatting is removed. */
    private static final Pattern DIALABLE = Pattern.compile("^[0-9*#+]{1,20}$");

    private SipUriBuilder() {
        // Utility class; not instantiable.
    }

    /**
     * Thrown when a number/URI cannot be turned into something safe to dial or
     * register. Carries a short English reason as its message.
     */
    public static final class InvalidNumberException extends Exception {
        InvalidNumberException(String reason) {
            super(reason);
        }
    }

    /**
     * Normalises an extension typed by a user into canonical digits. Strips
     * spaces and dashes (common when typing phone-shaped numbers) and
     * validates the result.
     *
     * @throws InvalidNumberException if empty, non-numeric, or wrong length
     */
    public static String normalizeExtension(String raw) throws InvalidNumberException {
        // Null, blank and all-dash input all report the same "empty extension" reason.
        if (raw == null) {
            throw new InvalidNumberException("empty extension");
        }
        // For example, " 10-03 " becomes "1003". Only spaces and dashes are removed, so an inner
        // tab or dot reaches the pattern check and fails it.
        String cleaned = raw.trim().replace(" ", "").replace("-", "");
        if (cleaned.isEmpty()) {
            throw new InvalidNumberException("empty extension");
        }
        if (!EXTENSION.matcher(cleaned).matches()) {
            throw new InvalidNumberException("extension must be 1 to 10 digits");
        }
        return cleaned;
    }

    /**
     * Builds the account identity URI, e.g. {@code sip:1003@<domain>}.
     */
    public static String identityUri(String extension, String domain) throws InvalidNumberException {
        // The extension is normalised first and may throw. The domain is appended exactly as
        // passed.
        return "sip:" + normalizeExtension(extension) + "@" + domain;
    }

    /**
     * Converts whatever the number field contains into a dialable SIP target. A
     * bare number is expanded to the given domain; something already
     * carrying a scheme or {@code @} is passed through.
     */
    public static String dialTarget(String raw, String domain) throws InvalidNumberException {
        if (raw == null) {
            throw new InvalidNumberException("empty number");
        }
        // Only spaces are stripped here, not dashes. "555-1234" is therefore rejected by the
        // pattern below.
        String trimmed = raw.trim().replace(" ", "");
        if (trimmed.isEmpty()) {
            throw new InvalidNumberException("empty number");
        }
        // Locale.US keeps the case folding independent of the device language. The caller gets
        // back the original casing, not the lowered copy.
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:")) {
            return trimmed;
        }
        // Anything containing "@" only gains the scheme: "1003@pbx" becomes "sip:1003@pbx",
        // without the character check below.
        if (trimmed.contains("@")) {
            return "sip:" + trimmed;
        }
        // Allows 1 to 20 of digits, '*', '#' and '+'. For example, "+1 555" becomes "+1555", which
        // then becomes "sip:+1555@" plus the domain.
        if (!DIALABLE.matcher(trimmed).matches()) {
            throw new InvalidNumberException("number contains characters that cannot be dialled");
        }
        return "sip:" + trimmed + "@" + domain;
    }

    /**
     * Reduces any SIP-ish string to just the user part for display, e.g.
     * {@code "Alice" <sip:1003@host>;tag=x} -> {@code 1003}.
     */
    public static String displayNumber(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        // For the example in the doc, cutting after the first ':' leaves "1003@host>;tag=x", and
        // cutting before '@' leaves "1003". For "tel:+1555;ext=2" there is no '@', so the ';' cut
        // gives "+1555".
        int schemeIdx = value.indexOf(':');
        if (schemeIdx >= 0) {
            value = value.substring(schemeIdx + 1);
        }
        int atIdx = value.indexOf('@');
        // The checks use > 0, so a value that starts with '@' or ';' is kept whole instead of
        // becoming empty.
        if (atIdx > 0) {
            value = value.substring(0, atIdx);
        }
        int semi = value.indexOf(';');
        if (semi > 0) {
            value = value.substring(0, semi);
        }
        return value;
    }
}
