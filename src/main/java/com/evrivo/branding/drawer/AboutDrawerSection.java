/*
 * Builds the info branch of the navigation drawer for the about screen, on top of
 * DefaultNavDrawer. addInfoItems first appends the entries from softwareItems, then help,
 * acknowledgements and rate-app entries, and adds a brand web entry only when a brand web URL is
 * configured. softwareItems reads the dictionary session held by LaunchApplication. It yields
 * entries only when the state is ASSETS, or when the state is DOWNLOADED and a session is already
 * open.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * About section drawer
 */

public class AboutDrawerSection extends DefaultNavDrawer {

    public AboutDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected boolean setupList() {
        // The result is LaunchApplication.isFullMode() and nothing else; no drawer state is
        // consulted.
        return LaunchApplication.isFullMode();
    }

    @Override
    protected DrawerItem addInfoItems(DownloadManager.DownloadState state, DrawerItem root) {
        // Software entries are added first so they sit above help, acknowledgements and rate-app
        // in the returned root.
        root.addChildren(softwareItems(state));

        root.addChild(new DrawerItem(ProductType.INFO_HELP, null, activity.getString(R.string.help)))
            .addChild(new DrawerItem(ProductType.INFO_ACKNOWLEDGEMENTS, null, ResourceHelper.getStringByName("drawer_acknowledgements")))
            .addChild(new DrawerItem(ProductType.INFO_RATE_APP, null, activity.getString(R.string.rate_this_app)));

        // TextUtils.isEmpty treats null like an empty string, so either leaves the brand web item
        // out.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getBrandWebUrl())) {
            root.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB, null, BrandSpecs.getInstance().getMoreFromBrandText()));
        }

        return root;
    }

    @Override
    protected List<DrawerItem> softwareItems(DownloadManager.DownloadState state) {
        List<DrawerItem> result = new ArrayList<DrawerItem>();
        // For DOWNLOADED the session must already be open; for ASSETS the code goes on regardless,
        // and getOrCreateSession may then open one.
        if (state == DownloadManager.DownloadState.ASSETS ||
                (state == DownloadManager.DownloadState.DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) {

            Dictionary dict = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
            List<Integer> ids = dict.getDictManager().getDictionaryIndexes();

            // A dictionary manager with no indexes gives an empty result rather than an error.
            if (!ids.isEmpty()) {
                // Only the first index is used; for indexes [4, 7], dictionary 4 is selected and 7
                // is ignored.
                int dictId = ids.get(0);

                // select the first dictionary before reading its lists
                dict.selectDictionary(dictId);

                // Adds one INFO_SOFTWARE item per list of the selected dictionary, and each item
                // carries its list position. A dictionary with 3 lists yields items 0, 1 and 2,
                // all titled with the "about" string.
                for (int i = 0; i < dict.getCurrentListSize(); i++) {
                    result.add(new DrawerItem(ProductType.INFO_SOFTWARE, null, ResourceHelper.getStringByName("about"), i));
                }
            }
        }

        return result;
    }


}
