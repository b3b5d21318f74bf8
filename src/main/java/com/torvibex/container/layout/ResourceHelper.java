/*
 * Resolves app resources by id or by name through the object LaunchApplication.getInstance()
 * returns, so callers need no context of their own. Every name lookup goes through find, which
 * asks getIdentifier in the app's own package. The string readers then pass that id to getString,
 * so a missing name yields id 0 and the read throws. The alias methods beside the base methods
 * only delegate, so they return the same result.
 */
package com.torvibex.container.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torvibex.dictionary.LaunchApplication;

import java.util.Locale;

/**
 * Resources of the app, also looked up by name. A lookup by name answers 0 when the app has no
 * such resource; reading a string by a name that does not exist throws Resources.NotFoundException.
 */
public class ResourceHelper {
    /**
     * Order of the search in getResourceId: the first type that has a resource of the name wins.
     */
    private static final String[] TYPES = {"string", "drawable", "id", "dimen", "color", "layout", "integer", "bool"};

    private static Context context() {
        return LaunchApplication.getInstance();
    }

    /**
     * getIdentifier answers 0 when the package has no resource of that name and type.
     */
    private static int find(String name, String type) {
        return context().getResources().getIdentifier(name, type, context().getPackageName());
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static String getStringByName(String name) {
        return getString(getStringResId(name));
    }

    public static String getString(String name) {
        return getStringByName(name);
    }

    public static String getNamedString(String name) {
        return getStringByName(name);
    }

    public static String getStringByKey(String name) {
        return getStringByName(name);
    }

    public static String getLocalizedString(String name) {
        return getStringByName(name);
    }

    /** The string of that name, or the fallback when the app has none. */
    public static String getText(String name, String fallback) {
        // Looks the id up twice, once to test and once to read; an unknown name returns fallback
        // without any exception.
        return getStringResId(name) == 0 ? fallback : getStringByName(name);
    }

    public static String getFormattedString(String name, Object... args) {
        // An unknown name gives id 0, and getString(0, args) then throws
        // Resources.NotFoundException instead of returning null.
        return context().getString(getStringResId(name), args);
    }

    public static String getString(String name, Object... args) {
        return getFormattedString(name, args);
    }

    public static String formatStringByName(String name, Object... args) {
        return getFormattedString(name, args);
    }

    public static int getStringResId(String name) {
        return find(name, "string");
    }

    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStringResId(Resources resources, String name) {
        // Searches the given resources but under the package name of the shared context, not a
        // package belonging to those resources.
        return resources.getIdentifier(name, "string", context().getPackageName());
    }

    public static int getId(String name) {
        return find(name, "id");
    }

    public static int getIdByName(String name) {
        return getId(name);
    }

    public static int getDrawableId(String name) {
        return find(name, "drawable");
    }

    public static int getIconId(String name) {
        return getDrawableId(name);
    }

    public static int getResId(String name) {
        return getDrawableId(name);
    }

    public static int getLayoutId(String name) {
        return find(name, "layout");
    }

    public static int getColorId(String name) {
        return find(name, "color");
    }

    /** The colour value of the colour resource of that name. */
    public static int getColor(String name) {
        // With an unknown name the id is 0 and this read throws Resources.NotFoundException.
        return context().getResources().getColor(getColorId(name));
    }

    /** A resource of that name of any kind (string, drawable, id, dimen, colour, layout ...). */
    public static int getResourceId(String name) {
        // A name present as both string and drawable, for example one called title, returns the
        // string's id because string comes first in TYPES; the result is 0 only after all eight
        // types miss.
        for (String type : TYPES) {
            final int id = find(name, type);
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }

    public static Drawable getDrawable(int resId) {
        return getDrawable(context().getResources(), resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return getDrawable(context.getResources(), resId);
    }

    public static Drawable getDrawable(Resources resources, int resId) {
        return resources.getDrawable(resId);
    }

    /** Drawable "flag_xxxx" of a language given by its four packed characters. */
    public static int getFlagResourceId(Resources resources, int languageCode) {
        // The unpacked characters are trimmed and lower-cased with Locale.US before the prefix is
        // added, so surrounding spaces and capitals do not change the name looked up; the result
        // is 0 when no such flag drawable exists.
        return resources.getIdentifier("flag_" + DictionaryUtils.unpackFourChars(languageCode).trim().toLowerCase(Locale.US),
                "drawable", context().getPackageName());
    }

    public static int generateViewId() {
        // Delegates to View.generateViewId, whose ids do not clash with the ids assigned to
        // resources at build time.
        return View.generateViewId();
    }
}
