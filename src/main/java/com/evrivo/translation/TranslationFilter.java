package com.evrivo.translation;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * Whether an item can be translated.
 */
public class TranslationFilter {

    /**
     * True when the item's entry has an article in its list of the dictionary.
     */
    public static boolean isTranslatable(Dictionary dictionary, WordItem item) {
        return dictionary != null && item.isTranslatable() && item.getListId() >= 0
                && dictionary.selectList(item.getListId()).hasTranslation(item.getIndex());
    }
}
