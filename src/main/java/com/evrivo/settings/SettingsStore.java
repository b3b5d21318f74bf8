package com.evrivo.settings;

import android.preference.PreferenceManager;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Switches of the settings screen, read from the app's default preferences.
 */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).getBoolean(key, defaultValue);
    }

    /**
     * A switch that is off until set.
     */
    public static boolean getFlag(String key) {
        return getBoolean(key, false);
    }
}
