package com.torvibex.container.layout;

import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

/**
 * What the demo of a product does not show.
 */
public class DemoLimits {

    public static class Articles {
        /** In demo mode, an article whose blocks the demo does not carry. */
        public static boolean isLocked(WordRef ref, Dictionary dictionary) {
            return LaunchApplication.isDemoMode() && !DictionaryUtils.ItemChecker.checkFlashcardItem(ref, dictionary);
        }
    }
}
