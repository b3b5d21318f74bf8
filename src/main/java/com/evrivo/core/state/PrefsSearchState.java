package com.evrivo.core.state;

/**
 * Search state kept in the preferences under the given keys: the searched word, the active
 * search type and the name of the active full-text list.
 */
public class PrefsSearchState implements SearchState {
    final String wordKey;
    final String typeKey;
    final String listKey;

    public PrefsSearchState(String wordKey, String typeKey, String listKey) {
        this.wordKey = wordKey;
        this.typeKey = typeKey;
        this.listKey = listKey;
    }
}
