/*
 * Builds a User-Agent string from the package name, its installed version name, the Android
 * release and the device model.
 */
package com.evrivo.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * User-Agent header of the app's own HTTP requests: "package/version (Android release; model)".
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String build(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version part reads "0" so the header keeps its
            // shape.
            version = "0";
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
