package com.evrivo.translation;

import android.util.Pair;

import com.evrivo.core.WordItem;

import java.util.List;

/**
 * The previous and next items shown beside an article, and for an item opened from a stored
 * list the URIs of that list (null otherwise).
 */
public class RunningHeads {

    private final Pair<WordItem, WordItem> links;
    private final List<String> uris;

    public RunningHeads(Pair<WordItem, WordItem> links) {
        this(links, null);
    }

    public RunningHeads(Pair<WordItem, WordItem> links, List<String> uris) {
        this.links = links;
        this.uris = uris;
    }

    public Pair<WordItem, WordItem> getLinks() {
        return links;
    }

    public List<String> getListId() {
        return uris;
    }
}
