// Stands in for the callback of Google's licensing library (com.google.android.vending.licensing, served by no registry).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The licence server allowed the use; reason is the library's policy reason code. */
    void allow(int reason);

    /** The licence server refused the use, or could not be asked. */
    void dontAllow(int reason);

    /** The check could not run because of an error in the application's setup. */
    void applicationError(int errorCode);
}
