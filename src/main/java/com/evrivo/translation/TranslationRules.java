package com.evrivo.translation;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * Whether the word forms of an item can be shown.
 */
public class TranslationRules {

    /**
     * True when the dictionary has base-form and inflection-form lists for the item's language.
     */
    public static boolean isAllowed(Dictionary dictionary, WordItem item) {
        return dictionary != null && item.getListId() >= 0 && dictionary.hasMorphologyForm(item.getListId());
    }
}
