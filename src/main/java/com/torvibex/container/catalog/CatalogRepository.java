package com.torvibex.container.catalog;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LangPair;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.ListPath;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The vocabulary of the word games for a language pair: the open dictionary's list of the pair
 * read as a tree. A level that holds folders lists its folders (the catalogues), a level without
 * folders lists its words with their translations. A path is the positions of catalogues in these
 * lists, level by level.
 */
public class CatalogRepository {

    /** A node of the vocabulary: a catalogue, or a word (WordEntry). */
    public static class CatalogItem {
        private final String name;
        private final int globalIndex;
        private final boolean locked;

        CatalogItem(String name, int globalIndex, boolean locked) {
            this.name = name;
            this.globalIndex = globalIndex;
            this.locked = locked;
        }

        public boolean isWord() {
            return false;
        }

        public String getName() {
            return name;
        }

        /** The entry's index in the flat dictionary list. */
        public int getGlobalIndex() {
            return globalIndex;
        }

        /** Not part of the product's free content. */
        public boolean isLocked() {
            return locked;
        }
    }

    private final Dictionary dictionary;
    private final int listIndex;
    private final ListPath openedAt;

    private CatalogRepository(Dictionary dictionary, int listIndex) {
        this.dictionary = dictionary;
        this.listIndex = listIndex;
        openedAt = ListPath.create(dictionary);
    }

    /**
     * The vocabulary whose words are in the language "to" and translated into "from", or null when
     * the open product has no dictionary list of the pair.
     */
    public static CatalogRepository open(String from, String to) {
        DictionaryManager dictionaries = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        if (dictionaries == null) {
            return null;
        }
        Dictionary dictionary = dictionaries.getMainDictionary();
        for (Integer index : dictionaries.getDictionaryIndexes()) {
            LangPair pair = dictionary.getLangPair(index);
            if (pair.getFirst() == LanguageSettings.fromCode(to) && pair.getSecond() == LanguageSettings.fromCode(from)) {
                return new CatalogRepository(dictionary, index);
            }
        }
        return null;
    }

    /** The local indexes of the folders at the current level. */
    private List<Integer> folderIndexes() {
        List<Integer> folders = new ArrayList<Integer>();
        for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
            if (dictionary.lookupWordItem(null, i, false).isFolder()) {
                folders.add(i);
            }
        }
        return folders;
    }

    /** The catalogues, or else the words, at the end of the path. */
    public List<CatalogItem> getItems(List<Integer> path) {
        dictionary.selectList(listIndex).clearPath();
        for (Integer position : path) {
            dictionary.goToLocalIndex(folderIndexes().get(position));
        }
        List<CatalogItem> items = new ArrayList<CatalogItem>();
        List<Integer> folders = folderIndexes();
        if (!folders.isEmpty()) {
            for (int index : folders) {
                WordItem folder = dictionary.lookupWordItem(null, index, false);
                items.add(new CatalogItem(folder.getWord(), folder.getGlobalIndex(), folder.isLocked()));
            }
        } else {
            for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
                WordItem word = dictionary.lookupWordItem(null, i, false);
                List<String> translations = new ArrayList<String>();
                for (String translation : (word.getShortTranslation() == null ? "" : word.getShortTranslation()).split("[,;]")) {
                    if (!translation.trim().isEmpty()) {
                        translations.add(translation.trim());
                    }
                }
                items.add(new WordEntry(word.getWord(), word.getGlobalIndex(), word.isLocked(),
                        word.getPartOfSpeech() == null ? "" : word.getPartOfSpeech(), translations,
                        String.valueOf(dictionary.getWordType(i))));
            }
        }
        return items;
    }

    /** Leaves the dictionary at the list and level it was at when opened. */
    public void close() {
        openedAt.restore();
    }
}
