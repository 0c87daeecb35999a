/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

import android.content.Context;

/** Creates the core and its value objects. */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() { return INSTANCE; }

    /** Logging, cache, data and config folders: the stand-in writes nothing, so plain state. */
    public void setDebugMode(boolean enabled, String tag) { }
    public void setCacheDir(String path) { }
    public void setDataDir(String path) { }
    public void setConfigDir(String path) { }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public Transports createTransports() { return new Transports(); }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                   String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Null for text that is no sip: or sips: URI, as the SDK answers. */
    public Address createAddress(String address) {
        if (address == null) return null;
        String uri = SipMessage.uri(address);
        return uri.startsWith("sip:") || uri.startsWith("sips:") ? new Address(uri) : null;
    }
}
