/*
 * Builds the drawer entries for the catalogue-mode app on top of NavDrawerMenu. buildAllItems
 * calls the section builders in a fixed order, mixing its own overrides with the inherited
 * builders for history, favorites and settings. buildInfoItems asks DownloadManager for the state
 * of the single configured product's primary base and passes it to softwareItems, which reads
 * headwords from the session's current dictionary to make one child per entry. Building the Info
 * section therefore also changes which list the current dictionary has selected.
 */
package com.evrivo.branding.drawer;

import static com.torvibex.container.DownloadManager.DownloadState.*;
import static com.torvibex.container.navigation.ProductType.*;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.NavDrawerMenu;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class with functions for application with catalogue mode
 */
public class CatalogueNavDrawer extends NavDrawerMenu {

    public CatalogueNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    /**
     *
     * @return one item per list of the current dictionary, with its title,
     * or none if the dictionary is not available
     */
    private List<DrawerItem> softwareItems(DownloadState state) {
        List<DrawerItem> software = new ArrayList<DrawerItem>();
        // Entries are read only for a base in the assets, or for a downloaded base with an open
        // session; any other state gives an empty list.
        if(state == ASSETS
                || (state == DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) {
            final Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
            final List<Integer> lists = dic.getDictManager().getDictionaryIndexes();
            if(!lists.isEmpty()) {
                // Selects the first dictionary index on the shared current dictionary, and the
                // size and headwords read below depend on that selection. Example: indexes [4, 7]
                // select list 4, and 3 entries there give INFO_SOFTWARE items 0, 1 and 2, titled
                // by their headwords.
                dic.selectList(lists.get(0).intValue());
                for(int i = 0; i < dic.getCurrentListSize(); ++i) {
                    final String title = dic.getHeadword(i);
                    software.add(new DrawerItem(INFO_SOFTWARE, null, title, i));
                }
            }
        }

        return software;
    }

    /**
     *
     * items: product, then manage or catalogue
     */

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();

        Product2 product = getStandaloneProduct();
        items.add(new DrawerItem(MY_DICTIONARIES_PRODUCT,product));
        // Exactly one of the manage and catalogue entries follows the product item, chosen by
        // canManageDictionary.
        if(canManageDictionary(product)) {
            items.add(new DrawerItem(MY_DICTIONARY_MANAGE));
        } else {
            items.add(new DrawerItem(CATALOGUE,R.drawable.drawer_manage,
                    ResourceHelper.getStringByKey("shdd_catalogue")));
        }
        return items;
    }

    /**
     * @return info item and software versions for downloaded dictionaries
     */
    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        List<Product2> products = AppSettings.getInstance().getProducts();
        // Zero or several configured products throw here rather than one being picked.
        if(1 != products.size())
            throw new IllegalStateException("PEU must contains only one product");
        final Product2 product = products.get(0);
        final DrawerItem info = new DrawerItem(INFO);
        for (DrawerItem d : softwareItems(DownloadManager.getInstance().getDownloadState(product, product.getPrimaryBase()))) {
            info.addChild(d);
        }
        info.addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null, ResourceHelper.getStringByKey("drawer_acknowledgements")));


        // Arrays.asList gives a fixed-size list; buildAllItems only copies it with addAll.
        return Arrays.asList(info);
    }

    // ordered as is:"My dictionary", "History", "Favorites", "Information", "News" and "Settings"
    @Override
    protected ArrayList<DrawerItem> buildAllItems() {
        ArrayList<DrawerItem> all = new ArrayList<DrawerItem>();

        all.addAll(buildMyDictionaries());
        all.addAll(buildHistoryItems());
        all.addAll(buildFavoritesItems());
        all.addAll(buildInfoItems());
        all.add(new DrawerItem(ProductType.INFO_NEWS, R.drawable.drawer_news_icon,
                activity.getString(R.string.news_title)));
        all.addAll(buildSettingsItems());
        return all;
    }
}
