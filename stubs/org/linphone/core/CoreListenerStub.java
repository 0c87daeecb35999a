/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** Core callbacks, all fired inside Core.iterate(); override the ones needed. */
public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig,
                                           RegistrationState state, String message) { }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) { }
}
