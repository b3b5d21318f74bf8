/*
 * Builds a MY_DICTIONARIES group whose children are the products returned by
 * AppSettings.getProducts. A manage entry follows when AppSettings reports it available, and a
 * restore entry follows until the product registry reports a restore. Everything hangs off one
 * root returned as a one-element list.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.LicenseType;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Products list section drawer
 */
public class MyDictionariesDrawerSection extends NavDrawerController {
    public MyDictionariesDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        DrawerItem root = new DrawerItem(ProductType.MY_DICTIONARIES);
        // This is called with an empty LicenseType array, so the products listed are whatever
        // AppSettings returns for no license types.
        List<Product2> licensedProducts = AppSettings.getProducts(new LicenseType[0]);

        if (!licensedProducts.isEmpty()) {
            for (Product2 licensedProduct : licensedProducts) {
                // Each product becomes one MY_DICTIONARIES_PRODUCT child, in the order of the
                // returned list.
                root.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_PRODUCT, licensedProduct));
            }
        }

        if (AppSettings.isManageAvailable())
            root.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_MANAGE));

        // Restore stays in the list until ProductRegistry reports isRestored. Its label comes from
        // Utils using the activity.
        if (!ProductRegistry.getInstance().isRestored())
            root.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE, null, Utils.restorePurchasesLabel(activity)));

        return Arrays.asList(root);
    }
}
