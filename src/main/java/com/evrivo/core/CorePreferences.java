package com.evrivo.core;

import android.content.SharedPreferences;

/**
 * The current dictionary list of DictionaryNavigator, kept in the same file as AppPreferences.
 */
public final class CorePreferences {
    private static final String KEY_CURRENT_FIRST_LANG = "current_first_lang";

    private CorePreferences() {
    }

    /**
     * -1 when nothing is stored.
     */
    public static int getCurrentFirstLang() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null ? -1 : prefs.getInt(KEY_CURRENT_FIRST_LANG, -1);
    }

    public static void setCurrentFirstLang(int listIndex) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) {
            prefs.edit().putInt(KEY_CURRENT_FIRST_LANG, listIndex).apply();
        }
    }
}
