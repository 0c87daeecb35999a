/*
 * Maps structured causes from RegistrationErrorMapper and SipEngine status values to localised
 * text. The two int methods return resource ids for callers to resolve. registrationDetail
 * resolves them against a Context itself and uses forRegistration for the failed case.
 */
package com.lorlania.calls.util;

import android.content.Context;

import com.lorlania.calls.R;
import com.lorlania.calls.sip.RegistrationErrorMapper;
import com.lorlania.calls.sip.SipEngine;

/**
 * Translates structured error causes into user-facing, localised messages.
 */
public final class ErrorMessages {

    private ErrorMessages() {
        // Utility class; not instantiable.
    }

    /**
     * Returns a string resource id, not text. A null cause, or any constant without its own case,
     * maps to error_unknown.
     */
    public static int forRegistration(RegistrationErrorMapper.Cause cause) {
        if (cause == null) {
            return R.string.error_unknown;
        }
        switch (cause) {
            case AUTH:
                return R.string.error_auth;
            case FORBIDDEN:
                return R.string.error_forbidden;
            case NOT_FOUND:
                return R.string.error_not_found;
            case TIMEOUT:
                return R.string.error_timeout;
            case NETWORK:
                return R.string.error_network;
            case SERVER_BUSY:
                return R.string.error_server_busy;
            case TLS:
                return R.string.error_tls;
            default:
                return R.string.error_unknown;
        }
    }

    /**
     * Call failures collapse into three messages: FORBIDDEN and NOT_FOUND mean "unavailable",
     * SERVER_BUSY means "busy", and every other cause, including null, means "failed".
     */
    public static int forCall(RegistrationErrorMapper.Cause cause) {
        if (cause == null) {
            return R.string.error_call_failed;
        }
        switch (cause) {
            case FORBIDDEN:
            case NOT_FOUND:
                return R.string.error_call_unavailable;
            case SERVER_BUSY:
                return R.string.error_call_busy;
            case AUTH:
            case TIMEOUT:
            case NETWORK:
            case TLS:
            default:
                return R.string.error_call_failed;
        }
    }

    /**
     * Resolves a {@link SipEngine.RegistrationStatus} into a single detail
     * line.
     */
    public static String registrationDetail(Context context, SipEngine.RegistrationStatus status) {
        // REGISTERING passes status.detail as a format argument to the localised template.
        // REGISTERED returns status.detail unchanged and unlocalised. FAILED routes status.cause
        // through forRegistration.
        switch (status.state) {
            case NOT_CONFIGURED:
                return context.getString(R.string.status_not_configured_detail);
            case REGISTERING:
                return context.getString(R.string.status_registering_detail, status.detail);
            case REGISTERED:
                return status.detail;
            case FAILED:
                return context.getString(forRegistration(status.cause));
            case NO_NETWORK:
                return context.getString(R.string.status_no_network_detail);
            default:
                return context.getString(R.string.status_unregistered_detail);
        }
    }
}
