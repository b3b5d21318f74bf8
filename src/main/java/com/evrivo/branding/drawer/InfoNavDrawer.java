/*
 * Builds a drawer whose Info group is put together from feature flags, brand settings and entries
 * taken from the dictionary engine. buildAllItems calls the section builders in a fixed order,
 * ending with Info and the bottom items; subclasses such as the find-dictionary drawer change
 * single builders. Both Wissenswertes entry points read the brand's entries only when the brand
 * enables them and test mode is on. Both use getOrCreateSession, so building these sections can
 * create a session.
 */
package com.evrivo.branding.drawer;

import static com.torvibex.container.navigation.ProductType.*;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.WissenwertesActivity.Entry;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 *  access to info menu items
 */
public class InfoNavDrawer extends NavDrawerController {

    public InfoNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    /**
     * Returns either an empty list or one wrapper item. The wrapper is built only when there is
     * more than one entry, and only entries of the special type become its children. Each child
     * keeps its position in the full list as its index. Example: entries [regular, special,
     * special] give children with indexes 1 and 2. A wrapper can end up with no children when
     * every entry is regular.
     */
    public static Collection<? extends DrawerItem> createWissenswertesItems() {

        List<DrawerItem> newsForAdditional = new ArrayList();

        if(BrandSpecs.getInstance().isWissenwertesEnabled()  && Utils.isTestModeOn()) {
            List additionalEntries = new ArrayList();

            additionalEntries.addAll(BrandSpecs.getInstance().getWissenwertesEntries(LaunchApplication.getInstance().getOrCreateSession()));

            if (additionalEntries.size() > 1) {
                DrawerItem parent = new DrawerItem(WISSENSWERTES_WRAPPER);

                for (int i = 0; i < additionalEntries.size(); i++) {
                    if (JNIEngine.AdditionalType.SpecialAdditional.equals(((Entry) additionalEntries.get(i)).type)) {
                        parent.addChild(new DrawerItem(WISSENSWERTES, null, ((Entry) additionalEntries.get(i)).text, i));
                    }
                }
                newsForAdditional.add(parent);
            }
        }
        return  newsForAdditional;
    }

    /**
     * load additional entries from engine
     */
    @Override
    protected Collection<? extends DrawerItem> buildInfoItems(){

        DrawerItem info = new DrawerItem(INFO);

        if(BrandSpecs.getInstance().isWissenwertesEnabled()  && Utils.isTestModeOn()) {
            List additionalEntries = new ArrayList();

            additionalEntries.addAll(BrandSpecs.getInstance().getWissenwertesEntries(LaunchApplication.getInstance().getOrCreateSession()));

            if (!additionalEntries.isEmpty()) {
                // Counts only regular entries. The count decides which of IMPRESSUM and ABKUZUNGER
                // are added, and counts other than one or two add neither.
                int additionalCount = 0;
                for (int i = 0; i < additionalEntries.size(); i++) {
                    if (JNIEngine.AdditionalType.RegularAdditional.equals(((Entry) additionalEntries.get(i)).type)) {
                        additionalCount++;
                    }
                }

                if (additionalCount == 1) {
                    info.addChild(new DrawerItem(IMPRESSUM));

                    // With one regular entry, ABKUZUNGER with index 1 is added only if the last
                    // entry is both a group and regular.
                    if (((Entry) additionalEntries.get(additionalEntries.size() - 1)).isGroup && JNIEngine.AdditionalType.RegularAdditional.equals(((Entry) additionalEntries.get(additionalEntries.size() - 1)).type)) {
                        info.addChild(new DrawerItem(ABKUZUNGER, 1));
                    }
                } else if (additionalCount == 2) {
                    // With two regular entries, both items are always added and ABKUZUNGER uses
                    // index 0.
                    info.addChild(new DrawerItem(IMPRESSUM));
                    info.addChild(new DrawerItem(ABKUZUNGER, 0));
                }
            }
        }

        info.addChild(new DrawerItem(INFO_SOFTWARE));

        // CHECKSTYLE:OFF
        if (FeatureFlags.getEnabledFlags().contains(FeatureFlags.FeatureFlag.SHOW_POLICY_DRAWER) && (!BrandSpecs.getInstance().isPromoHidden())) {
            // Shown only when the policy flag is enabled and isPromoHidden is false.
            info.addChild(new DrawerItem(INFO_PRIVACY_POLICY));
        }
        // CHECKSTYLE:ON

        if (BrandSpecs.getInstance().getRightLabels().length > 0) {
            // EULA appears only when the brand defines at least one rights label.
            info.addChild(new DrawerItem(INFO_EULA));
        }

        info.addChild(new DrawerItem(INFO_DATA_PROTECTION_DECLARATION));

        final AppSettings appSettings = AppSettings.getInstance();
        List<Product2> products = appSettings.getProductsFor(com.torvibex.container.catalog.CatalogFilter.CatalogFilterType.ALL);
        // Help and the additional brand link both depend on the ALL product list being non-empty;
        // the list is fetched once for each.
        if(!products.isEmpty())
            info.addChild(new DrawerItem(INFO_HELP));

       // Irregular verbs need both the setting and at least one downloaded dictionary.
       if(AppSettings.getInstance().isIrregularVerbsEnabled() && Utils.hasDownloadedDictionary())
            info.addChild(new DrawerItem(IRREGULAR_VERBS));

        info.addChild(new DrawerItem(INFO_NEWS))
                .addChild(new DrawerItem(INFO_REPORT_PROBLEM))
                .addChild(new DrawerItem(INFO_RATE_APP));

        //list of additional brands
        if (!appSettings.getProductsFor(com.torvibex.container.catalog.CatalogFilter.CatalogFilterType.ALL).isEmpty()) {
            info.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB));
        }
        return Arrays.asList(info);
    }

    @Override
    protected Collection<? extends DrawerItem> buildWissenswertes() {
        return createWissenswertesItems();
    }

    @Override
    protected ArrayList<DrawerItem> buildAllItems() {
        final ArrayList<DrawerItem> all = new ArrayList();

        // 0. Mydictionaries
        all.addAll(buildMyDictionaries());

        // Extra items
        all.addAll(getExtraItems());

        // 2. Favorites
        all.addAll(buildFavoritesItems());

        // 3. History
        all.addAll(buildHistoryItems());

        // quiz item
        all.addAll(buildStudyItems());

        // Wissenswertes
        all.addAll(buildWissenswertes());

        // 4. Find dictionary
        all.addAll(buildFindItems());


        // Serial Numbers
        all.addAll(buildSerialItems());

        // Login / Logout
        all.addAll(buildLoginItems());

        // 5. Settings
        all.addAll(buildSettingsItems());

        // info
        all.addAll(buildInfoItems());

        // Bottom items
        all.addAll(getBottomItems());

        return all;
    }

    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        Collection<? extends DrawerItem> drawerItems = new ArrayList<DrawerItem>();
        if (!BrandSpecs.getInstance().isPromoHidden()) {
            // Study items come from the parent only while isPromoHidden is false; otherwise an
            // empty list is returned.
            drawerItems = super.buildStudyItems();
        }
        return drawerItems;
    }
}
