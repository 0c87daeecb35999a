/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine and AudioRouter make, not from the SDK: only those members exist.
 */
package org.linphone.core;

/** Why a registration or call failed; SipEngine passes the name to RegistrationErrorMapper. */
public enum Reason {
    None, NoResponse, IOError, Unauthorized, Forbidden, NotFound, ServerTimeout, BadGateway,
    TemporarilyUnavailable, Busy, Declined, NotAnswered, Unknown;

    /** The reason a final SIP response code stands for. */
    static Reason fromCode(int code) {
        switch (code) {
            case 401: case 407: return Unauthorized;
            case 403: return Forbidden;
            case 404: return NotFound;
            case 408: return ServerTimeout;
            case 480: return TemporarilyUnavailable;
            case 486: case 600: return Busy;
            case 487: return NotAnswered;
            case 502: return BadGateway;
            case 503: return TemporarilyUnavailable;
            case 603: return Declined;
            default: return code < 300 ? None : Unknown;
        }
    }
}
