/*
 * Turns every product update from the registry into one onProductsChanged call on the source,
 * whatever was updated or removed.
 */
package com.torvibex.container.observers;

import android.content.Context;

import com.torvibex.container.ProductRegistry;
import com.torvibex.container.catalog.Product2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Passes licence changes of the products on to its source.
 */
public class ProductObserver implements ProductRegistry.ProductObserver {

    public interface Source {
        void onProductsChanged();
    }

    private final Source source;

    public ProductObserver(Context context, Source source) {
        this.source = source;
    }

    @Override
    public void onProductsUpdated(HashSet<Product2> updated, ArrayList<Product2> removed) {
        // Fires even when both collections are empty; neither collection is passed on, so the
        // source must fetch whatever it needs itself.
        source.onProductsChanged();
    }
}
