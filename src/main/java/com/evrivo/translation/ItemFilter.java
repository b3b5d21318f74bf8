package com.evrivo.translation;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Hides the items of the dictionary in use that were marked as not to be displayed.
 */
public class ItemFilter {

    private static final ItemFilter instance = new ItemFilter();

    public static ItemFilter getInstance() {
        return instance;
    }

    /**
     * True for entries of the dictionary in use.
     */
    public boolean supportsDirection(WordItem.Entry entry) {
        Dictionary current = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
        return entry != null && current != null && entry.getDictionaryId() == current.getDictId();
    }

    public boolean isHidden(WordItem item) {
        return !item.isDisplayable();
    }
}
