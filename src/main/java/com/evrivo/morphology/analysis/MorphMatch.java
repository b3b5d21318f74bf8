package com.evrivo.morphology.analysis;

import com.evrivo.core.WordItem;

import java.util.LinkedList;

/**
 * A word of a text with the dictionary entries found for it (none when unknown).
 */
public class MorphMatch {
    public final String word;
    public final LinkedList<WordItem> items;

    public MorphMatch(String word, LinkedList<WordItem> items) {
        this.word = word;
        this.items = items;
    }
}
