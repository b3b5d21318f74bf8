package com.torvibex.dictionary;

/**
 * Word list of a phrasebook: categories with their phrases.
 */
public class WordsFragmentPhrasebook extends WordsFragmentDictionary {

    /** Whether the words screen shows the phrasebook list. */
    public static boolean isPhrasebookShown(WordsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("wordsFragment") instanceof WordsFragmentPhrasebook;
    }
}
