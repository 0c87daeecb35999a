/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** NAT traversal policy; SipEngine only ever sets none. */
public class NatPolicy { }
