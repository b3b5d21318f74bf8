// Stands in for the checker of Google's licensing library (com.google.android.vending.licensing, served by no registry): asks the store's licensing service and reports to the callback.
package com.google.android.vending.licensing;

import android.content.Context;

import com.android.vending.licensing.LicensingService;

public class LicenseChecker {
    /** Policy reasons of the library, passed to allow/dontAllow. */
    public static final int POLICY_NOT_LICENSED = 0x0231;
    public static final int POLICY_RETRY = 0x0123;
    /** Error codes of the library, passed to applicationError. */
    public static final int ERROR_NOT_MARKET_MANAGED = 3;

    private final Context context;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * Only a signed LICENSED answer could allow the use; the service's answers carry no signature,
     * so every answer ends in dontAllow or applicationError.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        switch (LicensingService.checkLicense(context.getPackageName())) {
            case LicensingService.NOT_LICENSED:
                callback.dontAllow(POLICY_NOT_LICENSED);
                break;
            case LicensingService.ERROR_NOT_MARKET_MANAGED:
                callback.applicationError(ERROR_NOT_MARKET_MANAGED);
                break;
            default:
                callback.dontAllow(POLICY_RETRY);
                break;
        }
    }
}
