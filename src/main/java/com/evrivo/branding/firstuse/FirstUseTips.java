/*
 * Shows a one-time tip dialog for a feature and then carries on with a callback. Whether a tip has
 * been shown is stored per feature in the first-use preferences, keyed by the enum ordinal. Titles
 * and messages come from string resources and are cached in static maps the first time they are
 * needed. show runs the callback directly when tips are disabled or the tip was already seen;
 * otherwise it hands the callback to the dialog.
 */
package com.evrivo.branding.firstuse;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.HashMap;
import java.util.Locale;

public class FirstUseTips {
    private final FirstUseFeature feature;
    /**
     * Opened when the object is constructed, through the application instance, so no activity is
     * needed to check or mark a tip.
     */
    private final SharedPreferences prefs = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.FirstUse, true);


    public FirstUseTips(FirstUseFeature feature) {
        this.feature = feature;
    }

    private void markShown() {
        // The key is t_ plus the ordinal, so HISTORY gives t_3; reordering or inserting enum
        // constants shifts the keys, and stored flags would then belong to other features.
        // Locale.US keeps the digits ASCII.
        prefs.edit().putBoolean(String.format(Locale.US, "t_%d", feature.ordinal()), true).apply();
    }

    private boolean isShown() {
        return prefs.getBoolean(String.format(Locale.US, "t_%d", feature.ordinal()), false);
    }

    private String okLabel() {
        return ResourceHelper.getString("first_use_ok");
    }

    /**
     * Shared by every instance and filled once, so strings are resolved at that moment and a later
     * language change is not reflected.
     */
    private static HashMap<FirstUseFeature, String> titles;
    private String title() {
        if (titles == null) {
            titles = new HashMap<>();
            titles.put(FirstUseFeature.SWITCH_LANGUAGE, ResourceHelper.getString("first_use_switch_language_title"));
            titles.put(FirstUseFeature.SEARCH_FTS, ResourceHelper.getString("first_use_search_fts_title"));
            titles.put(FirstUseFeature.SEARCH_INDEX, ResourceHelper.getString("first_use_search_index_title"));
            titles.put(FirstUseFeature.HISTORY, ResourceHelper.getString("first_use_history_title"));
            titles.put(FirstUseFeature.FAVOURITES, ResourceHelper.getString("first_use_favourites_title"));
            titles.put(FirstUseFeature.ARTICLE_GO_PART_SPEECH, ResourceHelper.getString("first_use_article_go_part_speech_title"));
            titles.put(FirstUseFeature.ARTICLE_AUDIO_BRE, ResourceHelper.getString("first_use_article_audio_bre_title"));
            titles.put(FirstUseFeature.ARTICLE_AUDIO_AME, ResourceHelper.getString("first_use_article_audio_ame_title"));
            titles.put(FirstUseFeature.PRACTICE_PRONUNCIATION, ResourceHelper.getString("first_use_practice_pronunciation_title"));
            titles.put(FirstUseFeature.ADD_FAVOURITES, ResourceHelper.getString("first_use_add_favourites_title"));
        }
        // Every constant has an entry; a newly added feature needs one here too, or the title
        // comes back null.
        return titles.get(feature);
    }

    private static HashMap<FirstUseFeature, String> messages;
    private CharSequence message() {
        if (messages == null) {
            messages = new HashMap<>();
            messages.put(FirstUseFeature.SWITCH_LANGUAGE, ResourceHelper.getString("first_use_switch_language_message"));
            messages.put(FirstUseFeature.SEARCH_FTS, ResourceHelper.getString("first_use_search_fts_message"));
            messages.put(FirstUseFeature.SEARCH_INDEX, ResourceHelper.getString("first_use_search_index_message"));
            messages.put(FirstUseFeature.HISTORY, ResourceHelper.getString("first_use_history_message"));
            messages.put(FirstUseFeature.FAVOURITES, ResourceHelper.getString("first_use_favourites_message"));
            messages.put(FirstUseFeature.ARTICLE_GO_PART_SPEECH, ResourceHelper.getString("first_use_article_go_part_speech_message"));
            messages.put(FirstUseFeature.ARTICLE_AUDIO_BRE, ResourceHelper.getString("first_use_article_audio_bre_message"));
            messages.put(FirstUseFeature.ARTICLE_AUDIO_AME, ResourceHelper.getString("first_use_article_audio_ame_message"));
            messages.put(FirstUseFeature.PRACTICE_PRONUNCIATION, ResourceHelper.getString("first_use_practice_pronunciation_message"));
            messages.put(FirstUseFeature.ADD_FAVOURITES, ResourceHelper.getString("first_use_add_favourites_message"));
        }
        return messages.get(feature);
    }

	public void show(FragmentActivity activity, Runnable callback) {
        if (!BrandSpecs.getInstance().isFirstUseTipsEnabled()) {
            // When tips are disabled nothing is marked, so the tip still appears if tips are
            // enabled later.
            callback.run();
        } else if (isShown()) {
            callback.run();
        } else {
			// Marked before the dialog is shown, so the tip counts as seen even if the dialog
			// never completes.
			markShown();
            DialogFactory.showSingleButtonDialog(activity, title(), message(), false, okLabel(), callback);
        }
    }
}
