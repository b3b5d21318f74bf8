/*
 * Adapts the default drawer in three ways. The manage entry follows full mode, and the Info group
 * is reordered when there are exactly two software entries. Upgrade and more-apps items are
 * appended after Settings.
 */
package com.evrivo.branding.drawer;

import static com.torvibex.container.navigation.ProductType.*;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.PublisherCatalog;

import java.util.ArrayList;
import java.util.List;

public class GoogleNavDrawer extends DefaultNavDrawer {

    public GoogleNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    @Override
    protected boolean setupList() {
        // In full mode, buildAllItems adds the manage entry below the product.
        return LaunchApplication.isFullMode();
    }

    /**
     * with exactly two software items the help item is placed between them
     */
    @Override
    protected DrawerItem addInfoItems(DownloadManager.DownloadState state, DrawerItem infoItem) {
        List<DrawerItem> items = softwareItems(state);

        // With two software entries A and B, the group reads B, help, A, acknowledgements, rate
        // app, and no additional brand link is added. Any other count falls back to the default
        // order.
        if(items.size() == 2)
            return infoItem.addChild(items.get(1))
                           .addChild(new DrawerItem(INFO_HELP, null, activity.getString(R.string.help)))
                           .addChild(items.get(0))
                           .addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null,
                                     ResourceHelper.getStringByKey("drawer_acknowledgements")))
                           .addChild(new DrawerItem(INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)));

        // The parent calls softwareItems again, so the list is selected and read a second time.
        return super.addInfoItems(state, infoItem);
    }

    /**
     * The two extras are independent. Demo mode adds the upgrade item, and more apps is added only
     * when the default store constant equals the Google store.
     */
    @Override
    protected void addExtraItems(ArrayList<DrawerItem> all) {
        // 1. demo mode - add item "Upgrade to full version"
        if (LaunchApplication.isDemoMode())
            all.add(new DrawerItem(ProductType.INFO_OALD8_UPGRADE, R.drawable.drawer_info_exclamation,
                    ResourceHelper.getStringByKey("drawer_oald8_upgrade")));

        // 2. google store - add item "More apps"
        if(PublisherCatalog.Store.DEFAULT.equals(PublisherCatalog.Store.GOOGLE))
            all.add(new DrawerItem(ProductType.MORE_APPS, R.drawable.drawer_info_more_apps, null));
    }
}
