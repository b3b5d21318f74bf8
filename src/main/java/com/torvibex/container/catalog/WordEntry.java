package com.torvibex.container.catalog;

import java.util.List;

/**
 * A word of the word games' vocabulary: the headword, its note (part of speech, "" for none), its
 * translations and its level (the entry's category number; one containing "1" is basic).
 */
public class WordEntry extends CatalogRepository.CatalogItem {
    private final String note;
    private final List<String> translations;
    private final String level;

    WordEntry(String name, int globalIndex, boolean locked, String note, List<String> translations, String level) {
        super(name, globalIndex, locked);
        this.note = note;
        this.translations = translations;
        this.level = level;
    }

    @Override
    public boolean isWord() {
        return true;
    }

    public String getNote() {
        return note;
    }

    public List<String> getTranslations() {
        return translations;
    }

    public String getLevel() {
        return level;
    }
}
