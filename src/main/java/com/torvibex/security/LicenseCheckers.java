package com.torvibex.security;

import android.content.ContextWrapper;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Licence checkers of the app, by type.
 */
public final class LicenseCheckers {

    public interface Checker {
        /** Checks the app's licence; the answer goes to callback. */
        void check(LicenseCheckerCallback callback);
    }

    public enum Type {
        /** The app store's licence of the app. */
        STORE
    }

    private LicenseCheckers() {
    }

    public static Type getDefault() {
        return Type.STORE;
    }

    public static Checker create(ContextWrapper context, Type type) {
        switch (type) {
            case STORE:
            default:
                return new BasicLicenseChecker(context);
        }
    }
}
