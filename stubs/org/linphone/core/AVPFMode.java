/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** AVPF modes of a proxy config; plain state. */
public enum AVPFMode { Default, Disabled, Enabled }
