package com.torvibex.container.catalog;

/**
 * The catalogue items of a product, looked up by their ids.
 */
public class CatalogManager {
    private final Product2 product;

    private CatalogManager(Product2 product) {
        this.product = product;
    }

    public static CatalogManager getInstance(Product2 product) {
        return new CatalogManager(product);
    }

    /** The product lists an item with that id. */
    public boolean contains(String id) {
        return product != null && Product2.findItem(product, id) != null;
    }
}
