package com.evrivo.core.policy;

import com.torvibex.dictionary.WordsActivity;

/**
 * The mode applies on a words screen for which appliesTo answers true.
 */
public abstract class ActivityModePolicy implements ModePolicy {
    protected abstract boolean appliesTo(WordsActivity activity);
}
