/*
 * Adds a Find dictionary section to the InfoNavDrawer layout, which places buildFindItems after
 * the Wissenswertes items.
 */
package com.evrivo.branding.drawer;

import static com.torvibex.container.navigation.ProductType.*;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.DrawerItem;
import com.evrivo.branding.BrandSpecs;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *  access to "Find dictionary" menu items
 */
public class FindDictionaryNavDrawer extends InfoNavDrawer {

    public FindDictionaryNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildFindItems() {
        List find = null;
        // When the catalogue is hidden, the whole section is dropped and the shared empty list is
        // returned.
        if(!AppSettings.isCatalogHidden()) {
            DrawerItem parent = new DrawerItem(FIND_DICTIONARY);
            if (BrandSpecs.getInstance().isFindDescriptionsEnabled()) {
                // Children are added only when the brand enables find descriptions, one for each
                // product under the ALL filter that is not sample-only. If there are no such
                // products, the parent has no children.
                List<Product2> allProducts = AppSettings.getInstance().getProductsFor(CatalogFilter.CatalogFilterType.ALL);
                for (Product2 p : allProducts) {
                    if (!p.isSampleOnly())
                        parent.addChild(new DrawerItem(FIND_DICTIONARY_DESCRIPTION, p));
                }
            }
            find = Collections.singletonList(parent);
        } else {
            find = emptyItems;
        }

        return find;
    }
}
