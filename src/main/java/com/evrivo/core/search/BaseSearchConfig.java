package com.evrivo.core.search;

import com.torvibex.dictionary.WordsActivity;

/**
 * Search is offered on a words screen for which isEnabledFor answers true.
 */
public abstract class BaseSearchConfig implements SearchConfig {
    protected abstract boolean isEnabledFor(WordsActivity wordsActivity);
}
