package com.torvibex.container.games;

import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LanguageSettings;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * The game packages of a product: the game items of its catalogue entry for the languages its
 * dictionary holds.
 */
public class GameLoader {

    /** The ids of the product's game items whose language has a list in the dictionary. */
    public static Iterable<String> getGamePackages(Product2 product, Dictionary dictionary) {
        List<String> packages = new ArrayList<String>();
        if (product == null || dictionary == null) {
            return packages;
        }
        for (CatalogItem item : product.getItemsByType(CatalogItem.ProductType.GAME)) {
            Integer index = dictionary.getDictManager().getIndexForLanguage(LanguageSettings.fromCode(item.getLanguage()).isoCode);
            if (index != null && index >= 0) {
                packages.add(item.getId());
            }
        }
        return packages;
    }

    /** Whether game packages of the open product are loaded. */
    public static boolean isAvailable() {
        DictionaryManager dictionaries = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        return dictionaries != null && !dictionaries.getDownloads().isEmpty();
    }

    /** The text in composed Unicode form, trimmed, with single spaces, so typed answers compare with the stored words. */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC).trim().replaceAll("\\s+", " ");
    }
}
