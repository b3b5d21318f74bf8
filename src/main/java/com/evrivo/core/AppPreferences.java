package com.evrivo.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.torvibex.container.SettingsFontFragment;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.input.InputType;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Locale;

/**
 * The app's settings in the default preferences, with the sizes cached after init(Context). The
 * saved list and localisation are kept per product.
 */
public final class AppPreferences {
    /**
     * Length of the block state array, one entry per thematic switch.
     */
    private static final int BLOCK_STATE_COUNT = 17;

    private static Context appContext;
    private static int fontSize;
    private static float listTextSize;
    private static Integer direction;
    private static Integer index;
    private static String word;

    private AppPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences getPreferences(Context context) {
        return get(context);
    }

    /**
     * Null before init(Context) or after reset().
     */
    static SharedPreferences getPreferences() {
        return appContext == null ? null : get(appContext);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = get(appContext);
        fontSize = SettingsFontFragment.getFontSize(prefs);
        listTextSize = SettingsFontFragment.getListTextSize(prefs);
    }

    /**
     * Drops the cached values; the next init(Context) reads them again.
     */
    public static void reset() {
        appContext = null;
        fontSize = 0;
        listTextSize = 0;
        direction = null;
        index = null;
        word = null;
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static void setFontSize(int size) {
        fontSize = size;
    }

    /**
     * List text size in sp.
     */
    public static int getTextSize() {
        return Math.round(listTextSize);
    }

    public static void setListTextSize(float size) {
        listTextSize = size;
    }

    /**
     * Indent of nested list rows: one list text size, in pixels.
     */
    public static int getItemIndent() {
        return appContext == null ? 0 : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listTextSize,
                appContext.getResources().getDisplayMetrics()));
    }

    /**
     * Packed id of the user's language: the stored choice, else the device language, else 0.
     */
    public static int getUserLanguage() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null && prefs.contains("user_language")) {
            return prefs.getInt("user_language", 0);
        }
        LanguageSettings language = LanguageSettings.fromCode(Locale.getDefault().getLanguage());
        return language == null ? 0 : language.getId();
    }

    private static String productKey(String name) {
        Product2 product = LaunchApplication.getCurrentProduct();
        return name + "_" + (product == null ? "" : product.id);
    }

    /**
     * -1 when no list is stored for the current product.
     */
    public static int getSavedListId() {
        SharedPreferences prefs = getPreferences();
        return prefs == null ? -1 : prefs.getInt(productKey("saved_list"), -1);
    }

    /**
     * 0 when no localisation is stored for the current product.
     */
    public static int getSavedDictionaryId() {
        SharedPreferences prefs = getPreferences();
        return prefs == null ? 0 : prefs.getInt(productKey("saved_localization"), 0);
    }

    /**
     * Stores the current list of the session's dictionary.
     */
    public static void storeListId(Context context) {
        Dictionary dictionary = currentDictionary();
        if (dictionary != null) {
            get(context).edit().putInt(productKey("saved_list"), dictionary.getCurrentListId()).apply();
        }
    }

    /**
     * Stores the localisation code selected in the session's dictionary.
     */
    public static void storeDictionaryId(Context context) {
        Dictionary dictionary = currentDictionary();
        if (dictionary != null && dictionary.getLocalizationCount() > 0) {
            get(context).edit().putInt(productKey("saved_localization"),
                    dictionary.getLocalizationCode(dictionary.getLocalizationIndex())).apply();
        }
    }

    private static Dictionary currentDictionary() {
        LaunchApplication app = LaunchApplication.getInstance();
        return app != null && app.hasSession() ? app.getOrCreateSession().getCurrentDictionary() : null;
    }

    /**
     * State of the thematic block switch j as last saved, 0 when none is saved.
     */
    public static int getBlockState(int j) {
        int[] states = getSwitchStates();
        return j < states.length ? states[j] : 0;
    }

    /**
     * Saves the block states as the JSON array text the toolbar builds.
     */
    public static void saveBlockStates(String jsonArray) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString("block_states", jsonArray).apply();
        }
    }

    /**
     * Whether hidden article blocks start closed or open: the user's last choice, else the brand's
     * rule.
     */
    public static com.evrivo.translation.block.HideBlock.HideMode getHideMode() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null && prefs.contains("hide_blocks_closed")) {
            return prefs.getBoolean("hide_blocks_closed", true) ? com.evrivo.translation.block.HideBlock.HideMode.Close
                    : com.evrivo.translation.block.HideBlock.HideMode.Open;
        }
        return com.evrivo.branding.BrandSpecs.getInstance().getHideBlockMode();
    }

    /**
     * Saves the user's choice to show hidden blocks closed (true) or open, and returns it.
     */
    public static boolean hideBlockState(boolean closed) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("hide_blocks_closed", closed).apply();
        }
        return closed;
    }

    /**
     * The saved block states, indexed by thematic; entries not saved are 0.
     */
    public static int[] getSwitchStates() {
        int[] states = new int[BLOCK_STATE_COUNT];
        SharedPreferences prefs = getPreferences();
        String saved = prefs == null ? null : prefs.getString("block_states", null);
        if (saved != null) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length() && i < states.length; i++) {
                    states[i] = array.optInt(i, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return states;
    }

    /**
     * Reads the launch state (direction, index, word) saved by save(Context).
     */
    public static void load(Context context) {
        SharedPreferences prefs = get(context);
        direction = prefs.contains("launch_direction") ? Integer.valueOf(prefs.getInt("launch_direction", 0)) : null;
        index = prefs.contains("launch_index") ? Integer.valueOf(prefs.getInt("launch_index", -1)) : null;
        word = prefs.getString("launch_word", null);
    }

    public static void save(Context context) {
        SharedPreferences.Editor editor = get(context).edit();
        if (direction != null) {
            editor.putInt("launch_direction", direction.intValue());
        } else {
            editor.remove("launch_direction");
        }
        if (index != null) {
            editor.putInt("launch_index", index.intValue());
        } else {
            editor.remove("launch_index");
        }
        editor.putString("launch_word", word).apply();
    }

    /**
     * The launch direction (a list index) becomes the list the word list opens with.
     */
    public static void setDirection(int value) {
        direction = value;
        CorePreferences.setCurrentFirstLang(value);
    }

    public static void setIndex(Integer value) {
        index = value;
    }

    public static void setWord(Context context, String value) {
        word = value;
    }

    /**
     * Null when no input type is stored.
     */
    public static InputType getInputType(Context context) {
        return InputType.fromKey(get(context).getString("input_type", null), null);
    }

    public static void setInputType(Context context, InputType type) {
        get(context).edit().putString("input_type", type.key).apply();
    }
}
