package com.evrivo.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search mode an article was opened with, and the chain of items opened along that search. Swipes
 * and followed links take a copy.
 */
public class SearchState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> itemChain;
    private boolean fuzzy;
    private boolean exact;
    private boolean partial;

    public SearchState() {
        itemChain = new ArrayList<String>();
    }

    public SearchState(SearchState other) {
        itemChain = new ArrayList<String>(other.itemChain);
        fuzzy = other.fuzzy;
        exact = other.exact;
        partial = other.partial;
    }

    public List<String> getItemChain() {
        return itemChain;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public void setFuzzy(boolean fuzzy) {
        this.fuzzy = fuzzy;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }
}
