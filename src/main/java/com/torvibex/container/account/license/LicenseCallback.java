/*
 * Receives each license fetch outcome; LicenseFetchTask calls it from onPostExecute.
 */
package com.torvibex.container.account.license;

public interface LicenseCallback {
    void onResult(LicenseCheckResult result);
}
