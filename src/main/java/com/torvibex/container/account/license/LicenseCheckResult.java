/*
 * Carries the outcome of one license fetch to a LicenseCallback. LicenseFetchTask builds it in
 * three shapes: licenses with no error, an error message with null licenses plus the exception, or
 * everything null except the user name.
 */
package com.torvibex.container.account.license;

import java.util.List;

import shdd.android.components.zanichelli.usercore.classes.License;

class LicenseCheckResult {
    private final String errorMessage;

    /**
     * Not final, because LicenseFetchTask sets it after construction, and only on the error path.
     */
    private Exception exception;

    private final List<License> licenses;

    private final String userName;

    LicenseCheckResult(String errorMessage, List<License> licenses, String userName) {
        this.errorMessage = errorMessage;
        this.licenses = licenses;
        this.userName = userName;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    public String getUserName() {
        return userName;
    }
}
