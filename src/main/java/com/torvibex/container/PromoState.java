package com.torvibex.container;

import com.torvibex.ResourceRef;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Opening a product in an access mode (full, promo or demo).
 */
public class PromoState {

    /** The catalogue promo of the product runs now. */
    public static boolean isPromoAvailable(Product2 product) {
        return product.isPromo();
    }

    public static void activate(Product2 product, LaunchApplication.AccessMode mode) {
        activate(product, mode, false);
    }

    /** Makes the product current in the mode, with its base; keepCurrent leaves an open product as it is. */
    public static void activate(Product2 product, LaunchApplication.AccessMode mode, boolean keepCurrent) {
        if (!keepCurrent) {
            LaunchApplication.getInstance().setProduct(product, mode, ResourceRef.of(product).path);
        }
    }
}
