/*
 * Looks up a word in the dictionary that matches its source language and renders the entry's
 * translation text. A lazily created singleton owns one background thread: translate queues each
 * request there, while hasTranslation and hasDictionary answer synchronously on the caller's
 * thread. All three share findDictionary, which reaches the current session's DictionaryManager.
 * translate and hasTranslation also use findEntryIndex, which tries an exact search and then a
 * relaxed one. Rendering works by attaching a TranslationBuilder as the engine's data callback
 * while the dictionary moves to the found entry.
 */
package com.evrivo.translation;

import android.text.TextUtils;

import com.torvibex.container.Utils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.TranslationBuilder;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.BlockHandler;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TranslationLookup {

    /**
     * A single worker runs queued lookups one at a time in submission order, so two translate
     * calls never overlap with each other.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private static TranslationLookup instance;

    private TranslationLookup() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static TranslationLookup getInstance() {
        if (instance == null) {
            instance = new TranslationLookup();
        }
        return instance;
    }

    /**
     * Returns at once. The callback runs later on the worker thread, with null when no entry is
     * found and otherwise the builder's result. Unlike hasTranslation, it does not consult the
     * brand flag that disables lookups.
     */
    public void translate(final WordItem item, final Utils.ResultCallback<String, Void> callback) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Dictionary dictionary = findDictionary(item.getSource().getLanguageSettings());
                int entryIndex = findEntryIndex(dictionary, item);
                if (entryIndex < 0) {
                    callback.onResult(null);
                } else {
                    assert dictionary != null;
                    TranslationBuilder translator = new TranslationBuilder(LaunchApplication.getInstance(), dictionary);
                    // Builds a fresh item for the found entry and marks it as a translation-only
                    // lookup that is not displayed, not selected and kept out of history and list
                    // positions.
                    WordItem wordItem = dictionary.lookupWordItem(null, entryIndex, false, false);
                    wordItem.setAddToHistory(false);
                    wordItem.setLookup(true);
                    wordItem.setExpanded(false);
                    wordItem.setListPosition(-1);
                    wordItem.setMarked(false);
                    wordItem.setSelected(false);
                    wordItem.setDisplayable(false);
                    wordItem.translationOnly = true;
                    translator.setWordItem(wordItem);
                    // The builder is attached only around goToIndex, so it receives the data
                    // produced for this entry and is detached again before the result is reported.
                    dictionary.getEngine().setDataCallback(translator);
                    dictionary.goToIndex(entryIndex);
                    dictionary.getEngine().setDataCallback(null);
                    callback.onResult(translator.getResult());
                }
            }
        });
    }


    public boolean hasTranslation(WordItem item) {
        // When the brand disables translation lookup, the dictionary is treated as absent, so the
        // answer is false without any search.
        Dictionary dictionary = BrandSpecs.getInstance().isTranslationLookupDisabled() ? null : findDictionary(item.getSource().getLanguageSettings());
        return findEntryIndex(dictionary, item) >= 0;
    }

    public boolean hasDictionary(LanguageSettings settings) {
        return findDictionary(settings) != null;
    }

    /**
     * Returns the entry index for the item's word, or -1. An exact hit wins. Otherwise the relaxed
     * search's hit is kept only if variant 3 of that entry is empty and its headword matches the
     * word by isSameWord.
     */
    private int findEntryIndex(Dictionary dict, WordItem item) {
        if (dict == null) {
            return -1;
        }
        int index = dict.getWordByVariants(new int[]{0}, new String[]{item.getWord()}, true);

        if (index == -1) {
            index = dict.getWordByVariants(new int[]{0}, new String[]{item.getWord()}, false);
            String entry = dict.getHeadword(index);
            if (TextUtils.isEmpty(dict.getWordVariant(index, 3)) && isSameWord(dict, entry, item.getWord())) {
                return index;
            }
            return -1;
        }
        return index;
    }

    /**
     * Compares words by the dictionary's own order. When that order ranks both words equal to an
     * empty string, it falls back to an English-locale lower-case comparison, so such words match
     * only if their lower-cased text is identical.
     */
    private boolean isSameWord(Dictionary dict, String first, String second) {
        if (dict.compareWords(first, "") == 0 && dict.compareWords(second, "") == 0) {
            return TextUtils.equals(first.toLowerCase(Locale.ENGLISH), second.toLowerCase(Locale.ENGLISH));
        }
        return dict.compareWords(first, second) == 0;
    }

    /**
     * Returns the product's base for the language, or null when there is none.
     */
    private Dictionary findDictionary(LanguageSettings settings) {
        // Yields null when the session has no DictionaryManager. Otherwise it yields whatever
        // getDictionary returns for the unpacked id, which callers still null-check.
        DictionaryManager dictionaries = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        return dictionaries == null ? null : dictionaries.getDictionary(DictionaryUtils.unpackFourChars(settings.dictionaryId));
    }
}
