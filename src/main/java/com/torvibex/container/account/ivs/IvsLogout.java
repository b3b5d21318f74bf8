package com.torvibex.container.account.ivs;

import android.app.Application;
import android.os.AsyncTask;

import com.torvibex.container.Utils;
import com.torvibex.container.layout.DeviceUtils;

import java.io.IOException;

import shdd.android.components.ivs.account.IvsAccount;
import shdd.android.components.ivs.api.IvsApi;

/**
 * Tells the IVS server that the account signs out on this device. The app signs out whatever the
 * server answers, so failures are dropped.
 */
public final class IvsLogout {

    private IvsLogout() {
    }

    public static void logout(Application application, final IvsSettings settings, final IvsAccount account) {
        if (account == null || !DeviceUtils.isNetworkAvailable(application)) {
            return;
        }
        Utils.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    new IvsApi(settings).logout(account.getName());
                } catch (IOException ignored) {
                    // signed out here anyway
                }
                return null;
            }
        });
    }
}
