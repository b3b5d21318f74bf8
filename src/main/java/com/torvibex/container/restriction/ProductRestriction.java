/*
 * Models a rule that ties one owning product to a set of member products and a count range.
 * isActive follows whether the owning product is purchased. isWithinLimit counts how many products
 * of a given list are in the set and checks that count against the range. The matching helpers
 * search the set by the id and code strings of its products.
 */
package com.torvibex.container.restriction;

import com.torvibex.container.catalog.Product2;

import java.util.ArrayList;
import java.util.Set;

public class ProductRestriction {
    public final Product2 product;
    public final Set<Product2> products;
    /**
     * Range that the number of member products found in a list must fall into for isWithinLimit to
     * be true.
     */
    private final CountRange limit;

    public ProductRestriction(Product2 product, Set<Product2> products, CountRange limit) {
        this.product = product;
        this.products = products;
        this.limit = limit;
    }

    public static class CountRange {
        final int min;
        final int max;

        // exactly this count
        public CountRange(int max) {
            // Sets min and max to the same value, so CountRange(0) accepts only a count of zero.
            this.min = max;
            this.max = max;
        }

        // inclusive range [min..max]
        public CountRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        boolean contains(int number) {
            // Both ends are inclusive: for CountRange(1, 3), 0 gives false, 2 gives true and 4
            // gives false; if min is greater than max, no number matches.
            return number >= min && number <= max;
        }
    }

    // Returns those of the given products that belong to this restriction's product set.
    private ArrayList<Product2> filterProducts(ArrayList<Product2> productIds) {
        ArrayList<Product2> containedProducts = new ArrayList<>();
        for (Product2 id : productIds) {
            // Each occurrence in the input counts, so a member listed twice adds two to the count
            // that isWithinLimit checks.
            if (products.contains(id)) containedProducts.add(id);
        }
        return containedProducts;
    }

    public boolean isActive() {
        return product.isPurchased();
    }

    public boolean containsProduct(Product2 id) {
        return products.contains(id);
    }
    public boolean matchesIdOrCode(String term) {
        for (Product2 id : products) {
            if (term.equals(id.id) || term.equals(id.code)) return true;
        }
        return false;
    }
    public boolean matchesEitherPair(String term1, String term2) {
        for (Product2 id : products) {
            // Only true when both terms belong to the same product, as id and code in either
            // order; an id from one product and a code from another never match.
            if (term1.equals(id.id) && term2.equals(id.code)) return true;
            else if (term1.equals(id.code) && term2.equals(id.id)) return true;
        }
        return false;
    }

    public boolean isWithinLimit(ArrayList<Product2> ids) {
        ArrayList<Product2> containedProducts = filterProducts(ids);
        // Example: with set {A, B} and range [1..2], the list [A, C] filters to [A], size 1, so
        // the result is true.
        return limit.contains(containedProducts.size());
    }
}
