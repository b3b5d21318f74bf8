package com.evrivo.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a word item was opened from: the items of that source, the URIs of its neighbours (when
 * it was opened from a stored list) and its language.
 */
public class ItemSource<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> uris;
    private final LanguageSettings languageSettings;

    public ItemSource() {
        this(null, null);
    }

    /**
     * uris may be null for an item opened from the dictionary.
     */
    public ItemSource(LanguageSettings languageSettings, List<String> uris) {
        this.languageSettings = languageSettings;
        this.uris = uris == null ? new ArrayList<String>() : new ArrayList<String>(uris);
    }

    public boolean hasUris() {
        return !uris.isEmpty();
    }

    public List<String> getUris() {
        return uris;
    }

    /**
     * Running heads are shown for items opened from the dictionary itself.
     */
    public boolean hasRunningHeads() {
        return uris.isEmpty();
    }

    public LanguageSettings getLanguageSettings() {
        return languageSettings;
    }
}
