/*
 * Builds the standard drawer for a single-product app on top of NavDrawerController. buildAllItems
 * fetches the one configured product and asks DownloadManager for the state of its primary base.
 * That state decides whether favorites and history appear, and it fills the Info group through
 * addInfoItems and softwareItems. A subclass changes the drawer through setupList, addInfoItems,
 * softwareItems and addExtraItems, which decide the manage entry, the Info children, the software
 * entries and anything appended after Settings.
 */
package com.evrivo.branding.drawer;

import static com.torvibex.container.DownloadManager.DownloadState.*;
import static com.torvibex.container.navigation.ProductType.*;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ItemSelector;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class DefaultNavDrawer extends NavDrawerController {

    public DefaultNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    // whether the "manage" item is shown
    boolean setupList() {
        // Returns false, so buildAllItems adds no manage entry unless a subclass overrides this.
        return false;
    }

    /**
     *
     * items: info, software versions, rate app, help, credits
     */
    DrawerItem addInfoItems(DownloadManager.DownloadState state, DrawerItem infoItem) {

        // all items for the 'Software version' group
        infoItem.addChildren(softwareItems(state));

        // other info items
        infoItem.addChild(new DrawerItem(INFO_HELP, null, activity.getString(R.string.help)))
                .addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null,
                        ResourceHelper.getStringByKey("drawer_acknowledgements")))
                .addChild(new DrawerItem(INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)));

        //other brands
        final AppSettings appSettings = AppSettings.getInstance();
        // The link to other brands is added only when a non-null, non-empty additional brand web
        // value is configured.
        if (!TextUtils.isEmpty(appSettings.getAdditionalBrandWeb())) {
            infoItem.addChild(new DrawerItem(INFO_ADDITIONAL_BRAND_WEB, null, BrandSpecs.getInstance().getMoreFromBrandText()));
        }
        return infoItem;
    }

    /**
     *
     * @return one item per list of the current dictionary, with its title,
     * or none if the dictionary is not available
     */
    List<DrawerItem> softwareItems(DownloadManager.DownloadState state) {
        List<DrawerItem> software = new ArrayList<DrawerItem>();
        // Entries are made only for a base in the assets, or for a downloaded base with an open
        // session; otherwise the list is empty and the Info group begins with help.
        if(state == ASSETS
                || (state == DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) {
            final Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
            final List<Integer> lists = dic.getDictManager().getDictionaryIndexes();
            if(!lists.isEmpty()) {
                // Selecting the first dictionary index changes the session's current dictionary,
                // and the count and headwords below depend on it; each entry i becomes an
                // INFO_SOFTWARE child that carries i as its index.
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
     * method for subclasses to add any product specific drawer items
     */
    void addExtraItems(ArrayList<DrawerItem> items) {
    }

    @Override
    protected boolean canShowSection() {
        // Whether a section can be shown is left to ItemSelector, which receives this controller.
        return ItemSelector.trySelect(this);
    }

    @Override
    protected void refreshItems() {
        super.refreshItems();
    }

    @Override
    protected ArrayList<DrawerItem> buildAllItems() {
        ArrayList<DrawerItem> all = new ArrayList();

        List<Product2> products = AppSettings.getInstance().getProducts();
        // Exactly one product must be configured; otherwise building the drawer throws.
        if(1 != products.size())
            throw new IllegalStateException("OLDAE must contains only one product");
        final Resources resources = activity.getResources();
        final String pkg = activity.getPackageName();
        Product2 product = products.get(0);

        // 1. my dictionaries
        all.add(new DrawerItem(MY_DICTIONARIES_PRODUCT, product.getImageRes(resources, pkg),
                product.formatName("<br/>", true)).setProduct(product));

        // 1.1 (my dictionaries) manage
        if (setupList()) {
            // Placed right after the product item, and only when setupList returns true.
            all.add(new DrawerItem(MY_DICTIONARIES_MANAGE, R.drawable.drawer_manage,
                    activity.getString(R.string.manage)));
        }

        // 2. favorites and 3. history
        final DownloadState downloadState = DownloadManager.getInstance().getDownloadState(product, product.getPrimaryBase());
        // Unlike softwareItems, a downloaded base counts here even without an open session, so
        // favorites and history can appear while the Info group has no software entries.
        if(downloadState == ASSETS || downloadState == DOWNLOADED) {
            all.add(new DrawerItem(FAVORITES, R.drawable.drawer_favourites, activity.getString(R.string.shdd_menu_favorites)));
            all.add(new DrawerItem(HISTORY, R.drawable.drawer_history, activity.getString(R.string.shdd_history)));
        }

        // 4. info
        all.add(addInfoItems(downloadState, new DrawerItem(INFO, R.drawable.drawer_info, activity.getString(R.string.drawer_info))));

        all.add(new DrawerItem(INFO_NEWS, R.drawable.drawer_news_icon, activity.getString(R.string.news_title)));
        // 6. settings
        all.add(new DrawerItem(SETTINGS, R.drawable.drawer_settings, activity.getString(R.string.drawer_settings)));

        // some more, depending on specific brand
        addExtraItems(all);
        // addExtraItems has already appended any subclass items after Settings, so the list is
        // returned in display order.
        return all;
    }
}
