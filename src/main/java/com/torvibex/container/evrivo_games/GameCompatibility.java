package com.torvibex.container.evrivo_games;

import android.content.Context;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;

import java.io.File;
import java.util.List;

/**
 * What the word games need of the open product: the dictionary list of a language, entries found
 * by their variants, and whether a game package fits the product and is on the device.
 */
public class GameCompatibility {

    /** The main dictionary with the list of the language (engine or ISO code) selected, if it has one. */
    public static Dictionary getDictionary(String language) {
        Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getMainDictionary();
        Integer index = dictionary.getDictManager().getIndexForLanguage(LanguageSettings.fromCode(language).isoCode);
        return index != null && index >= 0 ? dictionary.selectList(index) : dictionary;
    }

    /** The index in the current list of the entry whose headword and variant 3 are the variants given; -1 if none. */
    public static int findWordIndex(Dictionary dictionary, List<String> variants, boolean exact) {
        return dictionary.findWordByPair(variants.get(0), variants.size() > 1 ? variants.get(1) : null, exact);
    }

    /** The label recorded with a word: its part of speech as the dictionary gives it. */
    public static String resolveLabel(WordItem item, Dictionary dictionary) {
        return dictionary.getWordVariant(item.getIndex(), 2);
    }

    /** The item if its language is that of the dictionary id (a packed language code), else null. */
    public static WordItem findByDictionary(WordItem item, int dictionaryId) {
        return item.getLangPair() != null && item.getLangPair().getFirst().dictionaryId == dictionaryId ? item : null;
    }

    /** The entry of the word in the dictionary's list of the language. */
    public static WordItem findWord(Dictionary dictionary, String word, String isoCode) {
        Integer index = dictionary.getDictManager().getIndexForLanguage(LanguageSettings.fromCode(isoCode).isoCode);
        if (index != null && index >= 0) {
            dictionary.selectList(index);
        }
        return dictionary.lookupWordItem(word, -1, false, false);
    }

    /** The headword without delimiters, in the form typed answers are compared in. */
    public static String normalize(WordItem item, Dictionary dictionary) {
        return com.torvibex.container.games.GameLoader.normalize(dictionary.getMassString(item.getWord(), 0, 1));
    }

    /** A game item fits the product when it serves one of the product's two languages. */
    public static boolean isCompatible(Product2 product, CatalogItem item) {
        LanguageSettings language = LanguageSettings.fromCode(item.getLanguage());
        return item.isOfType(CatalogItem.ProductType.GAME)
                && (language == LanguageSettings.fromCode(product.fromLang) || language == LanguageSettings.fromCode(product.toLang));
    }

    /** A language without a game package is served from the open dictionary when it has a list of it. */
    public static boolean isLanguageSupported(Context context, String language) {
        Integer index = LaunchApplication.getInstance().getOrCreateSession().getDictionaries()
                .getIndexForLanguage(LanguageSettings.fromCode(language).isoCode);
        return index != null && index >= 0;
    }

    /** A game package is usable once its file is on the device. */
    public static boolean isItemSupported(Context context, CatalogItem item) {
        return findFile(item) != null;
    }

    /** The downloaded file of a catalogue item, or null. */
    public static File findFile(CatalogItem item) {
        DownloadManager manager = DownloadManager.getInstance();
        manager.getDownloadState(LaunchApplication.getCurrentProduct(), item);
        DownloadManager.FileResult.FileInfo info = manager.getFileInfo(item);
        return info == null || !new File(info.path).exists() ? null : new File(info.path);
    }
}
