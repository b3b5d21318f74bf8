/*
 * Hosts the settings fragment inside the navigation drawer and keeps the news switch in the
 * default shared preferences. The setter writes the value and then broadcasts its key through
 * BroadcastHelper, so screens listening for that key can read it again.
 */
package com.torvibex.container;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The settings screen in the navigation drawer. A changed setting is announced as a local
 * broadcast named by its key.
 */
public class SettingsActivity extends ChildDrawerActivity {
    /** The user's news switch: news and their ads show only once it is on. */
    private static final String KEY_NEWS = "settings_news_enabled";

    /**
     * False until the user turns the switch on, because false is the default for a missing key.
     */
    public static boolean isNewsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).getBoolean(KEY_NEWS, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so receivers of
     * the broadcast sent next already read the new value.
     */
    public static void setNewsEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).edit().putBoolean(KEY_NEWS, enabled).apply();
        onSettingChanged(KEY_NEWS);
    }

    /**
     * Ad consent and news notifications have no settings of their own; both follow the news
     * switch.
     */
    public static boolean isNewsAdsAgreed() {
        return isNewsEnabled();
    }

    public static boolean isNewsNotificationsEnabled() {
        return isNewsEnabled();
    }

    public static void onSettingChanged(String key) {
        BroadcastHelper.sendAction(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View drawerLayout = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(drawerLayout);
        // After recreation the fragment manager has already restored the settings fragment, and
        // adding it again would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new SettingsFragment()).commit();
        }
        setupDrawer(drawerLayout);
    }

    @Override
    public ProductType getCurrentSection() {
        return ProductType.SETTINGS;
    }
}
