package com.torvibex.dictionary;

/**
 * The word list as the input handlers see it.
 */
public interface DictionaryStore {

    /** Offers the input methods again, e.g. once pen input can be installed. */
    void open();

    /** Switches to the pen input once its data is ready. */
    void reload();
}
