/*
 * Names the word games and collects the languages of the catalogue's game items.
 */
package com.torvibex.container.catalog;

import java.util.HashSet;
import java.util.Set;

public enum GameType {
    HANGMAN,
    PONS,
    SPELLING;

    /** Languages a game package of the catalogue serves. */
    public static final Set<String> LANGUAGES = collectLanguages();

    /**
     * Runs once, when the enum class is first initialized, so LANGUAGES does not follow later
     * catalogue updates; the set drops repeated languages.
     */
    private static Set<String> collectLanguages() {
        final Set<String> languages = new HashSet<>();
        for (Product2 product : AppSettings.getInstance().getProducts()) {
            for (CatalogItem item : product.getItemsByType(CatalogItem.ProductType.GAME)) {
                languages.add(item.getLanguage());
            }
        }
        return languages;
    }
}
