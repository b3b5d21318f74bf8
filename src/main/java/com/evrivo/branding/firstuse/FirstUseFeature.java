/*
 * Features that can each show a one-time tip; FirstUseTips builds each tip's preference key from
 * the constant's ordinal.
 */
package com.evrivo.branding.firstuse;

public enum FirstUseFeature {
    SWITCH_LANGUAGE,
    SEARCH_FTS,
    SEARCH_INDEX,
    HISTORY,
    FAVOURITES,
    ARTICLE_GO_PART_SPEECH,
    ARTICLE_AUDIO_BRE,
    ARTICLE_AUDIO_AME,
    PRACTICE_PRONUNCIATION,
    ADD_FAVOURITES
}
