package com.torvibex.container;

import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;

public class ProductUtils {

    /** The app can open the product: it has a dictionary base or a game. */
    public static boolean isCompatible(Product2 product) {
        return product.hasType(CatalogItem.ProductType.DICT) || product.hasType(CatalogItem.ProductType.GAME);
    }
}
