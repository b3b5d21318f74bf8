/*
 * Fills the drawer sections that NavDrawerController asks for. The dictionaries section is built
 * around the standalone product, followed by manage and restore entries when they apply. The info
 * section is one INFO node whose children depend on feature flags, brand specs, app settings and
 * whether a dictionary has been downloaded. The find and Wissenswertes sections are left empty,
 * and ItemSelector decides whether sections show at all.
 */
package com.torvibex.container;

import android.text.TextUtils;
import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ItemSelector;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class NavDrawerMenu extends NavDrawerController
{
    public NavDrawerMenu(NavDrawerActivity activity, View root)
    {
        super(activity, root);
    }

    @Override protected boolean canShowSection()
    {
        // Passes this menu to ItemSelector, which returns the decision.
        return ItemSelector.selectItemForMenu(this);
    }

    @Override protected Collection<? extends DrawerItem> buildMyDictionaries()
    {
        ArrayList<DrawerItem> result = new ArrayList<DrawerItem>();

        // The product is dereferenced below without a check, so this method relies on
        // getStandaloneProduct returning one.
        Product2 defaultDict = getStandaloneProduct();

        // The product entry always comes first; the manage and restore entries follow in that
        // order when they apply.
        result.add(new DrawerItem(ProductType.MY_DICTIONARIES_PRODUCT, defaultDict));
        if (canManageDictionary(defaultDict))
            result.add(new DrawerItem(ProductType.MY_DICTIONARY_MANAGE));

        // The restore entry is offered only while the default product is not licensed.
        if (!defaultDict.isLicensed())
            result.add(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE));

        return result;
    }

    /**
     * Returns false whenever CheckManager is running or the product is bundled. Otherwise it
     * returns true unless the download state is ASSETS, in which case only a product with a SOUND
     * item qualifies. Example: a non-bundled product in state ASSETS with no SOUND type gives
     * false.
     */
    protected boolean canManageDictionary(Product2 defaultDict)
    {
        if (!CheckManager.getInstance().isRunning())
        {
            if (defaultDict.isBundled())
            {
                return false;
            }
            else if (DownloadManager.getInstance().getDownloadState(defaultDict, defaultDict.getPrimaryItem()) != DownloadManager.DownloadState.ASSETS)
            {
                return true;
            }
            else
            {
                return defaultDict.hasType(CatalogItem.ProductType.SOUND);
            }
        }
        else
        {
            return false;
        }
    }

    @Override protected Collection<? extends DrawerItem> buildFindItems()
    {
        // Returns the shared emptyItems collection from the base class, so no find entries appear.
        return emptyItems;
    }

    @Override protected Collection<? extends DrawerItem> buildInfoItems()
    {
        DrawerItem info = new DrawerItem(ProductType.INFO);

        info.addChild(new DrawerItem(ProductType.INFO_SOFTWARE));

        // The privacy entry needs both the SHOW_POLICY_DRAWER flag and a non-null privacy URL from
        // the brand specs.
        if(FeatureFlags.getFlags().contains(FeatureFlags.FeatureFlag.SHOW_POLICY_DRAWER) && BrandSpecs.getInstance().getPrivacyUrl() != null) {
            info.addChild(new DrawerItem(ProductType.INFO_PRIVACY_POLICY));
        }

        // The EULA entry appears only when the brand has at least one rights label.
        if (BrandSpecs.getInstance().getRightLabels().length > 0)
            info.addChild(new DrawerItem(ProductType.INFO_EULA));


        if (!TextUtils.isEmpty(AppSettings.getInstance().getHelpUrl()))
        {
            info.addChild(new DrawerItem(ProductType.INFO_HELP));
        }
        // Irregular verbs need both the app setting and at least one downloaded dictionary.
        if (AppSettings.getInstance().hasIrregularVerbs() && Utils.hasDownloadedDictionary())
            info.addChild(new DrawerItem(ProductType.IRREGULAR_VERBS));
        // News, report-problem and rate-app entries are added unconditionally, in that order.
        info.addChild(new DrawerItem(ProductType.INFO_NEWS));
        info.addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM));

        info.addChild(new DrawerItem(ProductType.INFO_RATE_APP));
        if (!TextUtils.isEmpty(AppSettings.getInstance().getBrandWebUrl()))
        {
            info.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB));
        }

        // Every info entry is a child of the single INFO node, so the section returns a
        // one-element list.
        return Arrays.asList(info);
    }

    @Override protected Collection<? extends DrawerItem> buildWissenswertes()
    {
        return emptyItems;
    }
}
