package com.torvibex.container.store;

import com.torvibex.container.catalog.Product2;

/**
 * Events of the app store client.
 */
public class StoreClient {

    /** A store result for a product. */
    public static class Event {
        public final Product2 product;
        public final boolean success;

        public Event(Product2 product, boolean success) {
            this.product = product;
            this.success = success;
        }
    }
}
