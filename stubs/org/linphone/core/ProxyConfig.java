/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine makes, not from the SDK: only those members exist. Core sends the
 * REGISTER requests; this holds one account's settings and registration state.
 */
package org.linphone.core;

/** One account's registration: identity, registrar address, expiry and last outcome. */
public class ProxyConfig {
    final Core core;
    final String callId = SipMessage.token() + "@stand-in";
    final String localTag = SipMessage.token();
    int cseq;
    Address identity;
    String serverAddr;
    boolean registerEnabled = true;
    int expires = 3600;
    /** True from a 2xx to a REGISTER with expiry until the unregister is answered. */
    boolean registered;
    /** A REGISTER of this account awaits its final answer. */
    boolean pending;
    ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, "");
    private AVPFMode avpfMode = AVPFMode.Default;
    private boolean pushAllowed;
    private NatPolicy natPolicy;

    ProxyConfig(Core core) { this.core = core; }

    public void setIdentityAddress(Address identity) { this.identity = identity; }
    public void setServerAddr(String serverAddr) { this.serverAddr = serverAddr; }
    public void setRegisterEnabled(boolean enabled) { this.registerEnabled = enabled; }
    public void setExpires(int expires) { this.expires = expires; }
    public void setAvpfMode(AVPFMode mode) { this.avpfMode = mode; }
    public void setPushNotificationAllowed(boolean allowed) { this.pushAllowed = allowed; }
    public void setNatPolicy(NatPolicy policy) { this.natPolicy = policy; }

    /** Applies the settings: a registration that was switched off is removed from the registrar. */
    public void done() {
        core.proxyDone(this);
    }

    public ErrorInfo getErrorInfo() { return errorInfo; }
}
