/*
 * Holds the catalogue's source and target language choice, saved under "flf" and "flt", and
 * filters product lists by it. load gathers the distinct languages of enabled products, puts
 * "_all_languages" first when there are several, and restores the saved choice or falls back to
 * the first entry. filterByLanguages keeps products matching one language or the chosen pair, and
 * when none match it returns marker entries with per-language results instead. Products that have
 * a restriction rule and are listed as available are matched through that rule. onFilterChanged,
 * given a CatalogFilter, resets the choice when it no longer fits the filtered products.
 */
package com.torvibex.container.catalog;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Pair;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.restriction.ProductRestriction;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LanguageSelector {
    private static LanguageSelector instance;
    /**
     * Filled by load. ensureLoaded reloads whenever this is empty, so clearLanguages forces a
     * fresh load on next use.
     */
    private final LinkedList<String> languages;
    private final SharedPreferences preferences;
    private AppSettings catalog;
    /**
     * Products available under restrictions. findEntry consults rules only for products in this
     * list.
     */
    private ArrayList<Product2> dictionaries;
    private String sourceLanguage;
    private String targetLanguage;

    /**
     * "_all_languages" maps to a fixed string, and any other code is looked up by resource name,
     * so "de" becomes "lang_de".
     */
    public static int getLanguageResId(Resources res, String languageCode) {
        if ("_all_languages".equals(languageCode)) {
            return R.string.lang_all;
        }
        return ResourceHelper.getStringResId(res, "lang_" + languageCode);
    }

    private ProductRestriction findEntry(Product2 product) {
        // A product outside the available list gets null, so callers compare its plain languages
        // instead.
        if (product.hasRestriction()  && dictionaries.contains(product)) {
            return catalog.getRestrictions().findRule(product);
        }
        return null;
    }

    private static ArrayList<Pair<String, Integer>> buildLanguageList(final Resources resources, Collection<String> list) {
        ArrayList<Pair<String, Integer>> mList = new ArrayList<>(list.size());
        for (final String s : list) {
            mList.add(new Pair<>(s, getLanguageResId(resources, s)));
        }

        // "_all_languages" sorts first, and the rest sort by their displayed localized names
        // rather than by code.
        Collections.sort(mList, new Comparator<Pair<String, Integer>>() {
            private int compareLanguages(Pair<String, Integer> p1, Pair<String, Integer> p2) {
                if ("_all_languages".equals(p2.first) && "_all_languages".equals(p1.first)) {
                    return 0;
                }
                if ("_all_languages".equals(p1.first)) {
                    return -1;
                }
                if ("_all_languages".equals(p2.first)) {
                    return 1;
                }
                return resources.getString(p1.second).compareTo(resources.getString(p2.second));
            }

            @Override
            public int compare(final Pair<String, Integer> p1, final Pair<String, Integer> p2) {
                return compareLanguages(p1, p2);
            }
        });
        return mList;
    }

    private ArrayList<Pair<String, Integer>> collectLanguages(String selectedLanguage, List<Product2> filteredProducts, CatalogFilter.CatalogFilterType catalogFilterType, Resources resources) {

        ArrayList<Pair<String, Integer>> mList;
        ensureLoaded();

        // Only the ALL filter with the source on "_all_languages" offers the full loaded list.
        // Otherwise the list comes from the filtered products: en→de and de→fr give en, de and fr
        // plus "_all_languages".
        if (catalogFilterType == CatalogFilter.CatalogFilterType.ALL && "_all_languages".equals(selectedLanguage)) {
            mList = buildLanguageList(resources, languages);
        } else {
            Set<String> set = new HashSet<>();
            for (Product2 product : filteredProducts) {
                set.add(product.fromLang);
                set.add(product.toLang);
            }

            // A single language gets no "_all_languages" choice.
            if (set.size() > 1) {
                set.add("_all_languages");
            }
            mList = buildLanguageList(resources, set);
        }
        return mList;
    }

    public boolean hasManyLanguages(List<Product2> filteredProducts) {
        ensureLoaded();
        // Once several languages are found, the list also holds "_all_languages", so more than one
        // entry means at least two languages. The product list must also have more than 10
        // entries, for example 11.
        return languages.size() > 1 && filteredProducts.size() > 10;
    }

    private void resetSelectionIfNeeded(List<Product2> filteredProducts) {
        // A side set to "_all_languages" always fits. Otherwise a side fits if any product has
        // that language on either side, and the loop stops once both sides fit.
        boolean source_exist = "_all_languages".equals(sourceLanguage);
        boolean target_exist = "_all_languages".equals(targetLanguage);

        for (Product2 product : filteredProducts) {
            source_exist = source_exist || sourceLanguage.equals(product.fromLang) || sourceLanguage.equals(product.toLang);
            target_exist = target_exist || targetLanguage.equals(product.toLang) || targetLanguage.equals(product.fromLang);

            if (source_exist && target_exist) {
                break;
            }
        }
        // If either side fits nothing, both sides are reset and saved.
        if (!source_exist || !target_exist) {
            LanguageSelector.getInstance().setSourceLanguage("_all_languages");
            LanguageSelector.getInstance().setTargetLanguage("_all_languages");
        }
    }

    public static LanguageSelector getInstance() {
        return instance == null ? (instance = new LanguageSelector()) : instance;
    }

    private void load() {
        catalog = AppSettings.getInstance();
        // Languages keep the order in which they are first seen, without duplicates.
        for (Product2 product : catalog.getProducts()) {
            if (AppSettings.isEnabledProduct(product)) {
                if (!languages.contains(product.fromLang)) {
                    languages.add(product.fromLang);
                }
                if (!languages.contains(product.toLang)) {
                    languages.add(product.toLang);
                }
            }
        }

        if (languages.size() > 1) {
            languages.addFirst("_all_languages");
        }
        BrandSpecs.getInstance().setLanguages(languages);

        String storedSource = preferences.getString("flf", null);
        // When nothing was saved, the target defaults to BrandSpecs' optional text. It is still
        // replaced below unless it is a listed language.
        String storedTarget = preferences.getString("flt", BrandSpecs.getInstance().getOptionalText());

        // With the brand extra enabled, the source is always "_all_languages" and the saved value
        // is ignored.
        if (BrandSpecs.getInstance().isEnabledExtra()) {
            this.sourceLanguage = "_all_languages";
        } else if (storedSource == null || !this.languages.contains(storedSource)) {
            // A stored value that is no longer listed falls back to the first entry, which is
            // "_all_languages" when several languages exist. With no enabled products the list is
            // empty and "_all_languages" is used.
            this.sourceLanguage = this.languages.isEmpty() ? "_all_languages" : this.languages.getFirst();
        } else {
            this.sourceLanguage = storedSource;
        }

        if (storedTarget == null || !this.languages.contains(storedTarget)) {
            storedTarget = this.languages.isEmpty() ? "_all_languages" : this.languages.getFirst();
        }
        this.targetLanguage = storedTarget;
        this.dictionaries = this.catalog.getRestrictions().getAvailableProducts();
    }

    private void ensureLoaded() {
        // With no enabled products, load leaves the list empty, so every call loads again.
        if (languages.isEmpty()) {
            load();
        }
    }

    public ArrayList<Pair<String, Integer>> getLanguages(Resources resources, List<Product2> list, CatalogFilter.CatalogFilterType catalogFilterType) {
        // The current source language is passed as the selection.
        return collectLanguages(sourceLanguage, list, catalogFilterType, resources);
    }

    public void clearLanguages() {
        languages.clear();
    }

    public void setSourceLanguage(String fromLang) {
        this.sourceLanguage = fromLang;
        preferences.edit().putString("flf", fromLang).apply();
    }

    public List<Product2> filterByLanguages(List<Product2> elements) {
        ensureLoaded();
        final List<Product2> newList;
        // With both sides on "_all_languages", the caller's own list is returned as is, not a
        // copy.
        if ("_all_languages".equals(this.sourceLanguage) && "_all_languages".equals(this.targetLanguage)) {
            newList = elements;
        } else {
            // With one specific side, only that language is filtered on. With two specific sides,
            // the pair must match in either direction.
            if ("_all_languages".equals(this.sourceLanguage) || "_all_languages".equals(this.targetLanguage)) {

                newList = new LanguageMatchFilter("_all_languages".equals(this.sourceLanguage)
                        ? this.targetLanguage
                        : this.sourceLanguage
                ).filter(elements);

            } else {
                newList = new PairMatchFilter().filter(elements);
            }

            // The filter results are new lists, so adding here leaves the input alone. Example:
            // source en and target ja with no such product give a not-found marker, an en header
            // with all en products, then a ja header with all ja products. The second block is
            // skipped when both sides are equal.
            if (newList.isEmpty()) {
                newList.add(new Product2.SpecialEntry("lang_not_found", null, null));
                newList.add(new Product2.SpecialEntry("lang_results", this.sourceLanguage, null));
                newList.addAll(new LanguageMatchFilter(this.sourceLanguage).filter(elements));
                if (!this.targetLanguage.equals(this.sourceLanguage)) {
                    newList.add(new Product2.SpecialEntry("lang_results", null, this.targetLanguage));
                    newList.addAll(new LanguageMatchFilter(this.targetLanguage).filter(elements));
                }
            }
        }
        return newList;
    }

    public void setTargetLanguage(String toLang) {
        this.targetLanguage = toLang;
        this.preferences.edit().putString("flt", toLang).apply();
    }

    public String getSourceLanguage() {
        ensureLoaded();
        return this.sourceLanguage;
    }

    public String getTargetLanguage() {
        ensureLoaded();
        return this.targetLanguage;
    }

    public void onFilterChanged(CatalogFilter catalogFilter) {
        // Acts only for a non-ALL filter with at least one specific language. getFilteredEntries
        // may itself switch the filter back to ALL when its result is empty.
        if (catalogFilter.getFilter() != CatalogFilter.CatalogFilterType.ALL
                && (!"_all_languages".equals(this.getSourceLanguage())
                || !"_all_languages".equals(this.getTargetLanguage()))) {
            final List<Product2> filteredProducts = catalogFilter.getFilteredEntries();
            if (this.hasManyLanguages(filteredProducts)) {
                this.resetSelectionIfNeeded(filteredProducts);
            }
        }
    }

    private class LanguageMatchFilter
            extends ItemFilter<Product2> {
        final String language;

        private LanguageMatchFilter(String language) {
            this.language = language;
        }

        @Override
        boolean matches(Product2 entry) {
            // A matching rule decides by its ids or codes. Otherwise either side of the product
            // must equal the language.
            ProductRestriction restriction = LanguageSelector.this.findEntry(entry);
            if (restriction != null) {
                return restriction.matchesIdOrCode(this.language);
            }
            return this.language.equals(entry.fromLang)
                    || this.language.equals(entry.toLang);
        }
    }

    private class PairMatchFilter
            extends ItemFilter<Product2> {
        private PairMatchFilter() {
        }

        @Override
        boolean matches(Product2 entry) {
            ProductRestriction restriction = LanguageSelector.this.findEntry(entry);
            if (restriction != null) {
                // Rule-covered products ask their rule about either pair direction. Other products
                // with source en and target de match both en→de and de→en.
                return restriction.matchesEitherPair(LanguageSelector.this.sourceLanguage, LanguageSelector.this.targetLanguage);
            }
            return LanguageSelector.this.sourceLanguage.equals(entry.fromLang)
                    && LanguageSelector.this.targetLanguage.equals(entry.toLang)
                    || LanguageSelector.this.sourceLanguage.equals(entry.toLang)
                    && LanguageSelector.this.targetLanguage.equals(entry.fromLang);
        }
    }
    private LanguageSelector() {
        this.languages = new LinkedList<>();
        this.preferences = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Catalog);
        // Because of this call, the first getInstance reads AppSettings and BrandSpecs right away.
        this.load();
    }
}
