/*
 * Immutable holder handed to ResetPasswordCallback that bundles the exception, its display
 * message, two error maps keyed by string and the username the request was made for.
 */
package com.torvibex.container.eac;

import com.torvibex.container.eac.soap.EntitlementParser.Entitlement;

import java.util.Map;

class ResetPasswordResult {

    public final Exception exception;

    public final String message;

    public final Map<String, Entitlement> fieldErrors;

    public final Map<String, Entitlement> otherErrors;

    public final String username;

    /**
     * Each argument is stored as given. The maps are kept by reference and are not checked for
     * null.
     */
    public ResetPasswordResult(Exception exception, String message,
                               Map<String, Entitlement> fieldErrors,
                               Map<String, Entitlement> otherErrors, String username) {
        this.exception = exception;
        this.message = message;
        this.fieldErrors = fieldErrors;
        this.otherErrors = otherErrors;
        this.username = username;
    }
}
