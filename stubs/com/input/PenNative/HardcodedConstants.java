// Stand-in for the pen SDK's language constants (com.input.PenNative.HardcodedConstants).
package com.input.PenNative;

public final class HardcodedConstants {

    /** Pen codes of the languages the pad treats apart (see PenReaderSupportedLangsClass). */
    public enum crmLanguage {
        crmLanguageChinese((char) 20),
        crmLanguageChinesePinyin((char) 21),
        crmLanguageKorean((char) 22);

        private final char code;

        crmLanguage(char code) {
            this.code = code;
        }

        public char getCode() {
            return code;
        }
    }
}
