/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** An audio codec the core offers when enabled. */
public class PayloadType {
    private final String mimeType;
    final int number;
    final int clockRate;
    boolean enabled = true;

    PayloadType(String mimeType, int number, int clockRate) {
        this.mimeType = mimeType;
        this.number = number;
        this.clockRate = clockRate;
    }

    public String getMimeType() { return mimeType; }
    public int enable(boolean enabled) { this.enabled = enabled; return 0; }
}
