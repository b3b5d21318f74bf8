/*
 * Lists the search modes and input methods, each tied to a string key and to Android resource ids
 * for an icon, a selected icon, a label and help text, where -1 marks a resource the constant does
 * not have. fromKey turns a stored key back into a constant, and getHelpText loads the help string
 * and renders it as HTML.
 */
package com.evrivo.input;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ResourceHelper;

public enum InputType {
    HEADWORD("headword", R.drawable.icn_srch_headword, R.drawable.icn_srch_headword_sel, R.string.search_type_def, R.string.search_help_def),
    FULLTEXT("fulltext", R.drawable.icn_srch_fts, R.drawable.icn_srch_fts_sel, R.string.search_type_fts, R.string.search_help_fts),
    WILDCARD("wildcard", R.drawable.icn_search_wildcard, R.drawable.icn_search_wildcard_sel, R.string.search_type_wildcard, R.string.search_help_wildcard),
    SIMILAR("similar", R.drawable.icn_search_similar, R.drawable.icn_search_similar_sel, R.string.search_type_similar, R.string.search_help_similar),
    ANAGRAM("anagram", R.drawable.icn_search_anagram, R.drawable.icn_search_anagram_sel, R.string.search_type_anagram, R.string.search_help_anagram),
    CONTENTS("contents", R.drawable.contents, R.drawable.icn_search_headword_sel, R.string.search_type_def, R.string.search_help_def),
    /**
     * These four constants carry -1 for all four resource ids, so they have no icon, label or help
     * text of their own.
     */
    PICTURE_DICTIONARY_FROM("picture_dictionary_from", -1, -1, -1, -1),
    PICTURE_DICTIONARY_TO("picture_dictionary_to", -1, -1, -1, -1),
    BY_DICTIONARY_FOR_SEARCH_LIST("by_dictionary_for_search_list", -1, -1, -1, -1),
    OXFORD_GRAMMAR("oxford_grammar", -1, -1, -1, -1),
    COLLOCATIONS_FTS("collocations_fts", R.drawable.icn_search_fts, R.drawable.icn_search_fts_sel, -1, -1),
    PEU_CONTENTS("peu_contents", -1, -1, -1, -1),


    /**
     * Input-method constants have no selected icon, so their selectedIconRes is -1.
     */
    VOICE("voice", R.drawable.icn_input_voice, -1, R.string.input_type_voice, R.string.input_help_voice),
    PENREADER("penreader", R.drawable.icn_input_pen, -1, R.string.input_type_penreader, R.string.input_help_penreader),
    BUFFER("buffer", R.drawable.icn_input_buf, -1, R.string.input_type_buffer, R.string.input_help_buffer),
    GOGGLES("goggles", R.drawable.icn_input_goggles, -1, R.string.input_type_goggles, R.string.input_help_goggles);

    public final String  key;
    public final int     iconRes;
    public final int     selectedIconRes;
    public final int     typeRes;
    public final int     helpRes;

    private InputType(String key, int iconRes, int seiconRes, int typeRes, int helpRes) {
        this.key = key;
        this.iconRes = iconRes;
        this.selectedIconRes = seiconRes;
        this.typeRes = typeRes;
        this.helpRes = helpRes;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals the
     * argument, otherwise the fallback unchanged. A null key never matches, because
     * key.equals(null) is false, so fromKey(null, HEADWORD) returns HEADWORD.
     */
    public static InputType fromKey(String key, InputType fallback) {
        for (InputType type : InputType.values()) {
            if (type.key.equals(key)) {
                fallback = type;
                break;
            }
        }
        return fallback;
    }

    public Spanned getHelpText() {
        String s = ResourceHelper.getString(helpRes);
        // On Lollipop and later, each '?' in the wildcard help text is wrapped in U+FEFF
        // zero-width no-break space entities before HTML parsing, so "a?c" becomes
        // "a&#xfeff;?&#xfeff;c".
        if (this == WILDCARD && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            s = s.replace("?", "&#xfeff;?&#xfeff;");
        }
        return Html.fromHtml(s);
    }
}
