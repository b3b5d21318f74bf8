/*
 * Settings drawer for the software screen. It keeps SettingsDrawerSection's empty symbols group
 * and its extras group, and rebuilds only the settings group. That group matches the parent's
 * entry for entry, except that the label-0 entry is typed INFO_SOFTWARE instead of WISSENSWERTES.
 * Its selection is therefore handled as a software item.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.branding.BrandSpecs;

import java.util.Arrays;
import java.util.Collection;

public class SoftwareSettingsDrawerSection extends SettingsDrawerSection {

    public SoftwareSettingsDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        // getStandaloneProduct is called once; its manage check and purchase state decide two
        // optional entries below.
        Product2 licensedProduct = getStandaloneProduct();
        DrawerItem settings = new DrawerItem(ProductType.SETTINGS_SECTION, R.drawable.drawer_settings, ResourceHelper.getStringByName("drawer_settings_section"));
        // Serial search appears only when enabled, with a title built from a single null argument.
        if(AppSettings.getInstance().isSerialSearchEnabled()) {
            settings.addChild(new DrawerItem(ProductType.FIND_DICTIONARY_SERIAL, null, ProductType.FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        }

        if(canManageDictionary(licensedProduct))
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARY_MANAGE, null, null));

        // Restore stays in the group only while the product is unpurchased.
        if(!licensedProduct.isPurchased()){
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE, null, null));
        }

        settings.addChild(new DrawerItem(ProductType.SETTINGS, null, null));
        settings.addChild(new DrawerItem(ProductType.INFO_HELP, null, null));
        // The INFO_SOFTWARE entry takes its title from BrandSpecs label 0 and passes 0 as its last
        // argument; AboutDrawerSection also passes an int there, the list position.
        settings.addChild(new DrawerItem(ProductType.INFO_SOFTWARE, null, BrandSpecs.getInstance().getLabel(0, null), 0));
        settings.addChild(new DrawerItem(ProductType.INFO_PRIVACY_POLICY, null, ResourceHelper.getStringByName("privacy_policy")));
        settings.addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM, null, ResourceHelper.getString(R.string.report_problem)));
        settings.addChild(new DrawerItem(ProductType.INFO_RATE_APP, null, ResourceHelper.getString(R.string.provide_feedback)));
        return Arrays.asList(settings);
    }

}
