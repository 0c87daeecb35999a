/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 * A device stand-in: the core lists an earpiece and a speaker.
 */
package org.linphone.core;

/** An audio output the core can route a call to. */
public class AudioDevice {
    /** Device kinds, as AudioRouter tells them apart. */
    public enum Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, BluetoothA2DP, Telephony, Headset, HearingAid }

    private final Type type;

    AudioDevice(Type type) { this.type = type; }

    public Type getType() { return type; }
}
