package com.evrivo.core.state;

/**
 * The search the word list keeps between starts (see BrandSpecs.createSearchState).
 */
public interface SearchState {
}
