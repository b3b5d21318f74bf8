/*
 * Pairs two LanguageSettings, a source and a target, built from numeric ids, from two settings
 * objects, or by parsing a code string. toString joins both languages' getCode values with a dash,
 * and DictionaryManager uses that string as a map key. Equality compares the two settings by
 * reference, and the hash uses their short codes.
 */
package com.evrivo.core;

import java.io.Serializable;

/**
 * Описывает двуязычное направление словаря.
 */
public final class LangPair implements Serializable{
    private static final long serialVersionUID = 1L;

    private LanguageSettings first;
    private LanguageSettings second;

    public LangPair(final int f, final int s) {
        first  = LanguageSettings.forId(f);
        second = LanguageSettings.forId(s);
    }

    public LangPair(final LanguageSettings first, final LanguageSettings second) {
        this.first  = first;
        this.second = second;
    }

    /**
     * The string's length picks the layout: 5 characters split into two 2-character short codes at
     * 0–2 and 3–5, 8 into two 4-character codes back to back, and 9 into two 4-character codes
     * around a separator at index 4, e.g. "abcd-efgh" gives "abcd" and "efgh". Any other length
     * leaves both languages null.
     */
    public LangPair(final String lang_code) {
        if (lang_code.length() == 5) {
            first  = LanguageSettings.forShortCode(lang_code.substring(0, 2));
            second = LanguageSettings.forShortCode(lang_code.substring(3, 5));
        } else if (lang_code.length() == 8) {
            first  = LanguageSettings.forCode(lang_code.substring(0, 4));
            second = LanguageSettings.forCode(lang_code.substring(4, 8));
        } else if (lang_code.length() == 9) {
            first  = LanguageSettings.forCode(lang_code.substring(0, 4));
            second = LanguageSettings.forCode(lang_code.substring(5, 9));
        }
    }

    /**
     * Сокращенный ключ
     *
     * @return сокращенные коды обоих языков через дефис
     */
    private String getShortKey() {
        return first.getShortCode() + "-" + second.getShortCode();
    }

    /**
     * Строка из идентификаторов языка
     *
     * @return Строка с идентификаторами языка
     */
    private String getCodeString() {
        return first.getCode() + "-" + second.getCode();
    }

    /**
     * Длинные коды обоих языков.
     */
    public final String getLongCode() {
        return first.getLongCode() + "-" + second.getLongCode();
    }

    /**
     * Компактный вывод.
     */
    public final String getCompactCode() {
        return first.getCompactCode() + "-" + second.getCompactCode();
    }

    /**
     * Первый язык пары
     *
     * @return первый язык
     */
    public LanguageSettings getFirst() {
        return first;
    }

    /**
     * Второй язык пары
     *
     * @return второй язык
     */
    public LanguageSettings getSecond() {
        return second;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only when both sides hold the very same LanguageSettings instances; equal pairs
        // therefore share short codes, which keeps hashCode consistent.
        if (o instanceof LangPair) {
            final LangPair langPair = (LangPair) o;
            return (langPair.getFirst() == this.first
                    && langPair.getSecond() == this.second);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.getShortKey().hashCode();
    }

    @Override
    public String toString() {
        return this.getCodeString();
    }
}
