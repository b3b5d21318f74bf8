package com.torvibex.container;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;

/**
 * Actions of the product panel's buttons.
 */
public class ProductActions {

    /** A new action drops a purchase still waiting for its result. */
    public static void beforeAction() {
        PurchaseManager.getInstance().cancelPending();
    }

    /** Opens the product's dictionary (its base is in the assets or downloaded). */
    public static void open(ActionBarActivity activity, Product2 product, DownloadManager.DownloadState state) {
        MenuNavigator.runOrDeferAction(null, activity, ProductType.MY_DICTIONARIES_PRODUCT, product);
    }
}
