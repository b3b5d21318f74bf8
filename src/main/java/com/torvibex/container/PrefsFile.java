/*
 * Names the app's SharedPreferences files by short codes and opens them, with process-wide flags
 * that change the opening mode.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.dictionary.LaunchApplication;

public enum PrefsFile {
    BuyState("bs"),
    ProductState("ps"),
    Bases("b"),
    Catalog("c"),
    Flashcards("f"),

    HideBlocks("hb"),
    HistoryFavorites("hf"),
    Themes("t"),
    Spelling("s"),
    Launch("l"),
    Filter("fi"),
    FirstUse("fu"),
    SerialExpNotifier("sen"),
    QuizBaseVersion("qvb");

    /**
     * forceStandalone and forceContainer only ever set these to true, and nothing here resets
     * them, so a forced mode lasts for the life of the process.
     */
    private static boolean standaloneForced;
    private static boolean containerForced;

    private final String code;

    PrefsFile(String code) {
        this.code = code;
    }

    public static SharedPreferences getPrefs(Context context, PrefsFile pref){
        return getPrefsWithMode(context, pref, false);
    }

    public static SharedPreferences getPrefsWithMode(Context context, PrefsFile pref, boolean forceContainerMode) {
        // MODE_MULTI_PROCESS is added when standalone is forced or forceContainerMode is true.
        // Otherwise, for example, Bases opens file b in private mode alone.
        boolean standalone = isStandaloneForced() || forceContainerMode;
        int mode = Context.MODE_PRIVATE;
        if (standalone) {
            mode |= Context.MODE_MULTI_PROCESS;
        }

        return context.getSharedPreferences(pref.code, mode);
    }

    public static void forceStandalone() {
        standaloneForced = true;
    }

    public static boolean isStandaloneForced() {
        return standaloneForced;
    }

    public static void forceContainer() {
        containerForced = true;
    }

    public static boolean isContainerForced() {
        return containerForced;
    }

    public SharedPreferences getPreferences() {
        // Uses the application instance, so it needs no caller context.
        return getPrefs(LaunchApplication.getInstance(), this);
    }
}
