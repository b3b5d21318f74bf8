package com.torvibex.container.spell_game;

/**
 * One row of the spelling statistics: the word, its right and wrong answers, and whether it is on
 * the user's own spelling list.
 */
public class WordStat {
    public final int wordId;
    public final String word;
    public final int correct;
    public final int incorrect;
    public final boolean selected;

    public WordStat(int wordId, String word, int correct, int incorrect, boolean selected) {
        this.wordId = wordId;
        this.word = word;
        this.correct = correct;
        this.incorrect = incorrect;
        this.selected = selected;
    }
}
