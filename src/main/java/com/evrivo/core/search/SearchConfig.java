package com.evrivo.core.search;

/**
 * When a brand offers search on the word screen (StandardDictionaryBranding.createSearchConfig).
 */
public interface SearchConfig {
}
