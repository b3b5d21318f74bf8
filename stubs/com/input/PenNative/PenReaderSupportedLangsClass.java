// Stand-in for the pen SDK's table of supported languages (com.input.PenNative.PenReaderSupportedLangsClass).
package com.input.PenNative;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in recogniser reads Latin letters only (NativeFunctionsHolder), so the languages
 * written in them are supported; the pen code of a language is its place in LATIN plus one.
 * Chinese and Korean keep their codes (HardcodedConstants) but are not supported.
 */
public class PenReaderSupportedLangsClass {
    private static final List<String> LATIN = Arrays.asList(
            "en", "de", "fr", "es", "it", "nl", "pt", "sv", "da", "no", "fi", "pl");

    public static boolean isLanguageSupported(String iso) {
        return getPenReaderCode(iso) != null;
    }

    /** Null for a language the pad cannot read. */
    public static Integer getPenReaderCode(String iso) {
        int index = iso == null ? -1 : LATIN.indexOf(iso.toLowerCase(Locale.ROOT));
        return index < 0 ? null : index + 1;
    }

    static boolean isLatin(char code) {
        return code >= 1 && code <= LATIN.size();
    }
}
