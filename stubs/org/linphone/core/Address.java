/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** A SIP address: its URI and an optional display name. */
public class Address {
    final String uri;
    String displayName;

    Address(String uri) { this.uri = uri; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /** The address as a From or To header value. */
    String asHeader() {
        return displayName == null ? "<" + uri + ">" : "\"" + displayName + "\" <" + uri + ">";
    }
}
