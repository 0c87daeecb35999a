/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** Media encryption modes; the stand-in sends no media, so this is plain state. */
public enum MediaEncryption { None, SRTP, ZRTP, DTLS }
