/*
 * Selects which catalogue products are shown for a chosen filter category and saves that choice.
 * getFilteredEntries fetches the products AppSettings ties to the current filter and runs them
 * through FilterMatcher, falling back to ALL when nothing is left. getAvailableFilters runs every
 * category over all products so that only non-empty ones are offered. FilterMatcher tests flags
 * such as new, bestseller, owned or price for some categories and the product type for the rest,
 * and it judges products under a restriction rule by the members of their rule group.
 */
package com.torvibex.container.catalog;

import android.content.SharedPreferences;

import com.torvibex.container.LicenseType;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.restriction.ProductRestriction;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryManager2.ProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CatalogFilter {
    private static CatalogFilter instance;
    /**
     * Created when the class is first loaded, so LaunchApplication.getInstance() must already
     * return the application by then. It is shared by the static getSavedFilter and the instance
     * methods, which both use the key "last_filter".
     */
    private static final SharedPreferences prefs = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Filter);

    /**
     * Every new instance starts at ALL; the stored value is only returned by getSavedFilter and is
     * not read back into this field.
     */
    private CatalogFilterType filter = CatalogFilterType.ALL;

    public enum CatalogFilterType {
        ALL("all"),
        VERBTABELLEN("verb"),
        AEB("aeb"),
        GRAMMATIK("grammatik"),

        BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS("buyed"),
        NEWED("new"),
        BESTSELLERED("bestsellers"),
        DISCOUNTED("discount");

        public final String key;

        CatalogFilterType(String key) {
            this.key = key;
        }

        /**
         * This is a linear search over the constants. An unknown or null key yields ALL instead of
         * failing.
         */
        static CatalogFilterType fromKey(String key) {
            for (CatalogFilterType type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return ALL;
        }
    }

    private CatalogFilter() {
    }

    private List<Product2> loadByFilter(CatalogFilterType filterType) {
        return new FilterMatcher(filterType).filter(AppSettings.getInstance().getProductsFor(filterType));
    }

    public static CatalogFilterType getSavedFilter() {
        // A missing entry defaults to the key of ALL, and an empty stored string is mapped to ALL
        // before the lookup.
        String filter = prefs.getString("last_filter", CatalogFilterType.ALL.key);
        return filter.isEmpty() ? CatalogFilterType.ALL : CatalogFilterType.fromKey(filter);
    }

    public static CatalogFilter getInstance() {
        return instance == null ? instance = new CatalogFilter() : instance;
    }

    public List<Product2> getFilteredEntries() {
        List<Product2> list = loadByFilter(filter);
        // An empty non-ALL result switches the filter to ALL and saves that choice, then reloads
        // with ALL. For example, DISCOUNTED with no priced, unowned products ends up showing the
        // ALL list.
        if (list.isEmpty() && filter != CatalogFilterType.ALL) {
            setFilter(CatalogFilterType.ALL);
            list = loadByFilter(CatalogFilterType.ALL);
        }
        return list;
    }

    public void setFilter(CatalogFilterType filterType) {
        if (filter != filterType) {
            filter = filterType;
            prefs.edit().putString("last_filter", filter.key).apply();
        }
    }

    public List<CatalogFilterType> getAvailableFilters() {
        ArrayList<Product2> products = AppSettings.getInstance().getAllProducts();
        List<CatalogFilterType> filterTypes = new ArrayList<>();
        // Each constant, ALL included, is kept only if at least one product matches it, so the
        // result follows declaration order.
        for (CatalogFilterType type : CatalogFilterType.values()) {
            if (!new FilterMatcher(type).filter(products).isEmpty()) {
                filterTypes.add(type);
            }
        }
        return filterTypes;
    }

    public CatalogFilterType getFilter() {
        return filter;
    }

    private static class FilterMatcher extends ItemFilter<Product2> {
        private final CatalogFilterType filterType;

        private FilterMatcher(CatalogFilterType filterType) {
            this.filterType = filterType;
        }

        // true if any product of the restriction group matches the filter
        private boolean isInFilterGroup(final Product2 product) {
            final ProductRestriction restriction = AppSettings.getInstance().getRestrictions().findRule(product);
            // A product with no rule found is never in a group.
            if (restriction != null) {
                for (Product2 member : restriction.products) {
                    if (matchesFilter(member)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only the type categories can match here, and every other category yields false. Under
         * ALL, a product passes if its type is DICTIONARY or PHRASEBOOK, or if it is featured
         * whatever its type.
         */
        private boolean matchesFilter(Product2 product) {
            boolean match;

            switch (filterType) {
                case AEB:
                    match = ProductType.fromConfig(product) == ProductType.AEB;
                    break;

                case GRAMMATIK:
                    match = ProductType.fromConfig(product) == ProductType.GRAMMATIK;
                    break;

                case VERBTABELLEN:
                    match = ProductType.fromConfig(product) == ProductType.VERBTABELLEN;
                    break;

                case ALL:
                    ProductType type = ProductType.fromConfig(product);
                    match = type == ProductType.DICTIONARY || type == ProductType.PHRASEBOOK || product.featured;
                    break;

                default:
                    match = false;
                    break;
            }
            return match;
        }

        @Override
        boolean matches(Product2 item) {
            boolean match;
            switch (filterType) {
                case NEWED:
                    // NEWED and BESTSELLERED match nothing while the brand showcase is disabled.
                    // Bestseller status is checked for the device's default locale.
                    match = BrandSpecs.getInstance().isShowcaseEnabled() && item.isNew;
                    break;

                case BESTSELLERED:
                    match = BrandSpecs.getInstance().isShowcaseEnabled() && item.isBestseller(Locale.getDefault());
                    break;

                case DISCOUNTED:
                    // Discounted means there is a known price and the item is not owned.
                    match = LicenseType.getPrices(item).price != LicenseType.Price.ZERO && !item.isOwned();
                    break;

                case BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS:
                    // Restricted products are left out even when they are owned.
                    match = !item.hasRestriction() && item.isOwned();
                    break;

                case ALL:
                    // Hidden items never pass ALL; others fall through to the shared check below.
                    if (item.isHidden()) {
                        match = false;
                        break;
                    }

                case VERBTABELLEN:
                case AEB:
                case GRAMMATIK:
                    // A restricted product is judged by its rule group through matchesFilter, so
                    // it shows if any product of its rule matches. Unrestricted products are
                    // tested directly.
                    match = item.hasRestriction()
                            ? isInFilterGroup(item)
                            : matchesFilter(item);
                    break;

                // All eight constants have a case above, so this is reached only for a constant
                // added without one.
                default:
                    throw new IllegalStateException("Not implemented");
            }
            return match;
        }
    }

}
