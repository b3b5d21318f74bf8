// Stand-in for the pen SDK's language entry (com.input.PenNative.LanguageParametersBase).
package com.input.PenNative;

/**
 * A pen language: its name, pen code and script ({@code 'L'} Latin letters, which the pad reads
 * and where the delete gesture applies, {@code 'H'} any other).
 */
public class LanguageParametersBase {
    public final String name;
    public final char code;
    public final char d;

    /** A zero code is taken from the two-letter code iso. */
    public LanguageParametersBase(String name, String iso, char code) {
        Integer byIso = code == 0 ? PenReaderSupportedLangsClass.getPenReaderCode(iso) : null;
        this.name = name;
        this.code = byIso != null ? (char) (int) byIso : code;
        this.d = PenReaderSupportedLangsClass.isLatin(this.code) ? 'L' : 'H';
    }
}
