// Stands in for the app store's licensing service (Google Play's ILicensingService): it never licenses an app.
package com.android.vending.licensing;

public final class LicensingService {
    public static final int NOT_LICENSED = 0x1;
    public static final int ERROR_NOT_MARKET_MANAGED = 0x3;

    private LicensingService() {
    }

    /** The store's answer for the package: this store holds no licence for any app. */
    public static int checkLicense(String packageName) {
        return NOT_LICENSED;
    }
}
