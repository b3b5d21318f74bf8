package com.evrivo.core;

import android.content.Context;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Locale;

/**
 * The languages of the app. A language has a 4-char engine code (the first four letters of its
 * English name in lower case, e.g. "engl"), the packed form of that code as it stands in the
 * engine (DictionaryUtils.packFourChars) and its ISO 639-1 code ("en"). Constants are canonical,
 * so languages compare with ==.
 */
public enum LanguageSettings {
    English("engl", "en"),
    German("germ", "de"),
    French("fren", "fr"),
    Spanish("span", "es"),
    Italian("ital", "it"),
    Russian("russ", "ru"),
    Dutch("dutc", "nl"),
    Chinese("chin", "zh"),
    Japanese("japa", "ja"),
    Korean("kore", "ko"),
    Arabic("arab", "ar"),
    Burmese("burm", "my"),
    Hebrew("hebr", "he"),
    Persian("pers", "fa"),
    Persian2("fars", "fa"),
    Urdu("urdu", "ur");

    /** 4-char engine code. */
    public final String code;
    /** ISO 639-1 code. */
    public final String isoCode, langCode, languageCode;
    /** Packed engine code: DictionaryUtils.packFourChars(code). */
    public final int id, dictionaryId;
    /** Name of the string resource holding the language's name: "lang_" + isoCode. */
    public final String resourceName, nameKey, nameResId;

    LanguageSettings(String code, String isoCode) {
        this.code = code;
        this.isoCode = langCode = languageCode = isoCode;
        id = dictionaryId = DictionaryUtils.packFourChars(code);
        resourceName = nameKey = nameResId = "lang_" + isoCode;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public int getLangId() { return id; }

    public String getShortCode() {
        return isoCode;
    }

    public String getShortKey() { return isoCode; }

    public String getLocaleCode() { return isoCode; }

    /**
     * ISO 639-2 code, e.g. "eng".
     */
    public String getLongCode() {
        return new Locale(isoCode).getISO3Language();
    }

    public String getCompactCode() {
        return isoCode.toUpperCase(Locale.US);
    }

    /**
     * The language's name in the device's language.
     */
    public String getName() {
        return new Locale(isoCode).getDisplayLanguage();
    }

    /**
     * The language of a packed engine code; null when the app does not know it.
     */
    public static LanguageSettings fromId(int id) {
        for (LanguageSettings language : values()) {
            if (language.id == id) {
                return language;
            }
        }
        return null;
    }

    public static LanguageSettings forId(int id) { return fromId(id); }

    public static LanguageSettings fromCode(int id) { return fromId(id); }

    /**
     * The language of a 4-char engine code, an ISO 639-1 code or a constant name, ignoring case;
     * null when the app does not know it.
     */
    public static LanguageSettings fromCode(String code) {
        if (code != null) {
            for (LanguageSettings language : values()) {
                if (language.code.equalsIgnoreCase(code) || language.isoCode.equalsIgnoreCase(code)
                        || language.name().equalsIgnoreCase(code)) {
                    return language;
                }
            }
        }
        return null;
    }

    public static LanguageSettings forCode(String code) { return fromCode(code); }

    public static LanguageSettings forShortCode(String code) { return fromCode(code); }

    public static LanguageSettings forLanguage(String code) { return fromCode(code); }

    public static LanguageSettings fromName(String name) { return fromCode(name); }

    /**
     * The language the app's texts are shown in (string resource "locale"); English when the app
     * does not know it.
     */
    public static LanguageSettings fromContext(Context context) {
        LanguageSettings language = fromCode(context.getString(R.string.locale));
        return language != null ? language : English;
    }

    public static LanguageSettings current() {
        return fromContext(LaunchApplication.getInstance());
    }

    /**
     * Packed code of the language the app's texts are shown in.
     */
    public static int getUiLanguageId(Context context) {
        return fromContext(context).id;
    }
}
