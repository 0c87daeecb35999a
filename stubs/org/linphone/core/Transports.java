/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** Local SIP ports the core binds; 0 leaves a transport off. */
public class Transports {
    int udpPort;
    int tcpPort;
    int tlsPort;

    public void setUdpPort(int port) { udpPort = port; }
    public void setTcpPort(int port) { tcpPort = port; }
    public void setTlsPort(int port) { tlsPort = port; }
}
