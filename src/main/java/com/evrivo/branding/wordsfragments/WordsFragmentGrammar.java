package com.evrivo.branding.wordsfragments;

import com.torvibex.dictionary.WordsFragmentDictionary;

/**
 * Word list of a grammar product: its topics, opened like dictionary entries.
 */
public class WordsFragmentGrammar extends WordsFragmentDictionary {
}
