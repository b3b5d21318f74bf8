package com.torvibex.container;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Product events kept in the "ps" preferences: "downloaded_<id>" holds when its base arrived.
 */
public class ProductState {

    static String downloadedKey(Product2 product) {
        return "downloaded_" + product.id;
    }

    public static void onProductDownloaded(Product2 product) {
        PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.ProductState).edit()
                .putLong(downloadedKey(product), System.currentTimeMillis()).apply();
    }
}
