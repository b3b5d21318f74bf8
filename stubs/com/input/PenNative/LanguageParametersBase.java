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

    public LanguageParametersBase(String name, String iso, char code) {
        this.name = name;
        this.code = code;
        this.d = PenReaderSupportedLangsClass.isLatin(code) ? 'L' : 'H';
    }
}
