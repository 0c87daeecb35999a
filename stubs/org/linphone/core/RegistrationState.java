/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** Registration states reported to CoreListenerStub.onRegistrationStateChanged. */
public enum RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }
