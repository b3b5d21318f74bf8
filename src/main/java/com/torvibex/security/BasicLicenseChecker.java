/*
 * Hands each licence check to the licensing library's LicenseChecker, built anew per call from the
 * stored context; the answer goes to the callback.
 */
package com.torvibex.security;

import android.content.ContextWrapper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Checks the app's licence with the app store's licensing service.
 */
public class BasicLicenseChecker implements LicenseCheckers.Checker {
    private final ContextWrapper context;

    public BasicLicenseChecker(ContextWrapper context) {
        this.context = context;
    }

    @Override
    public void check(LicenseCheckerCallback callback) {
        new LicenseChecker(context).checkAccess(callback);
    }
}
