/*
 * Settings screen that differs from GeneralSettingsActivity only in that getAssets returns the
 * AssetManager of its own getResources().
 */
package com.galmefen.settings_manager;

import android.content.res.AssetManager;

import app.common.settings.GeneralSettingsActivity;

public class SettingsGeneralActivityBilingual extends GeneralSettingsActivity {
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }
}
