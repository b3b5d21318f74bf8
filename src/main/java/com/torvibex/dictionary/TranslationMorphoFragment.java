package com.torvibex.dictionary;

import android.os.Bundle;

import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Article pane of the word-forms screen (layout translation_morpho_activity).
 */
public class TranslationMorphoFragment extends TranslationFragment {

    public enum MorphoMode { ARTICLE, MORPHO }

    /**
     * ARTICLE: the given (list, position) article; MORPHO: the item's word in the first
     * morphology-article list (null when the base has none).
     */
    static Bundle createContent(DictionaryManager2 session, MorphoMode mode, WordItem item) {
        if (mode == MorphoMode.MORPHO) {
            List<Integer> lists = session.getDictionaries().getMorphologyArticleIndexes();
            if (lists == null || lists.isEmpty()) {
                return null;
            }
            item = new WordItem().withWord(item.getWord()).withListId(lists.get(0)).withPosition(-1);
        }
        return createWordBundle(item, null);
    }
}
