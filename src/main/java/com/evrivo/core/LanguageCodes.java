package com.evrivo.core;

/**
 * Maps the language ids found in bases to the app's languages.
 */
public final class LanguageCodes {

    private LanguageCodes() {
    }

    /**
     * The language of a packed 4-char language id; null when the app does not know it.
     */
    public static LanguageSettings normalizeCode(int packed) {
        return LanguageSettings.forId(packed);
    }
}
