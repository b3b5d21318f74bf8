package com.evrivo.core;

import java.io.Serializable;

/**
 * The kind of search that produced a word item.
 */
public class SearchQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        HEADWORD, WILDCARD
    }

    private final Type type;

    public SearchQuery(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
