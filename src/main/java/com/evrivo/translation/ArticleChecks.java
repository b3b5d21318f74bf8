package com.evrivo.translation;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * Checks of an item against the dictionary holding it.
 */
public class ArticleChecks {

    /**
     * True when the item lies in a hidden list of the dictionary.
     */
    public static boolean isHidden(Dictionary dictionary, WordItem item) {
        return dictionary != null && item.getListId() >= 0 && dictionary.isListHidden(item.getListId());
    }
}
