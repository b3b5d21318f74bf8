package com.torvibex.security;

import android.content.Context;

import com.torvibex.container.PrefsFile;

/**
 * Notes download activity for the security checks: whether a download runs and when that last
 * changed (preferences "b").
 */
public final class SecurityCheck {

    private SecurityCheck() {
    }

    public static void onDownloadChanged(Context context, boolean active) {
        PrefsFile.getPrefs(context, PrefsFile.Bases).edit()
                .putBoolean("download_active", active)
                .putLong("download_changed", System.currentTimeMillis())
                .apply();
    }
}
