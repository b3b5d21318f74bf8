/*
 * Variant of the main drawer for the settings screen. It inherits MainDrawerSection's top-level
 * order and row styling, but drops the top-level symbols item and replaces the extras and settings
 * groups. Extras here holds flashcards, news and irregular verbs. The settings group keeps the
 * main drawer's conditional serial, manage and restore entries, followed by fixed entries. Among
 * these, the symbols entry uses label index 0, and a privacy-policy entry is typed
 * INFO_PRIVACY_POLICY.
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
import java.util.Collections;

/**
 * Settings section
 */
public class SettingsDrawerSection extends MainDrawerSection {
    public SettingsDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildWissenswertes() {
        // An empty list removes the symbols group from buildAllItems while the other groups keep
        // their relative order.
        return Collections.emptyList();
    }

    @Override
    protected Collection<? extends DrawerItem> getBottomItems() {
        DrawerItem extras = new DrawerItem(ProductType.EXTRAS);
        extras.addChild(new DrawerItem(ProductType.FLASHCARD, null, null));
        extras.addChild(new DrawerItem(ProductType.INFO_NEWS, null, null));
        // Irregular verbs is added unconditionally here, whereas InfoDrawerSection checks settings
        // and downloaded dictionaries first.
        extras.addChild(new DrawerItem(ProductType.IRREGULAR_VERBS, null, null));
        return Arrays.asList(extras);
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        Product2 licensedProduct = getStandaloneProduct();
        DrawerItem settings = new DrawerItem(ProductType.SETTINGS_SECTION, R.drawable.drawer_settings, ResourceHelper.getStringByName("drawer_settings_section"));
        // Serial search is added only when enabled, and its title comes from getTitle with one
        // null argument.
        if(AppSettings.getInstance().isSerialSearchEnabled()) {
            settings.addChild(new DrawerItem(ProductType.FIND_DICTIONARY_SERIAL, null, ProductType.FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        }

        // The standalone product is fetched once, and it decides both the manage and the restore
        // entries.
        if(canManageDictionary(licensedProduct))
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARY_MANAGE, null, null));

        if(!licensedProduct.isPurchased()){
            // Unlike MainDrawerSection, which uses the one-argument constructor, this restore item
            // is built with explicit null icon and title.
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE, null, null));
        }

        settings.addChild(new DrawerItem(ProductType.SETTINGS, null, null));
        settings.addChild(new DrawerItem(ProductType.INFO_HELP, null, null));
        // Label index 0 with 0 as the last argument, while MainDrawerSection's settings group uses
        // index 2 here.
        settings.addChild(new DrawerItem(ProductType.WISSENSWERTES, null, BrandSpecs.getInstance().getLabel(0, null), 0));
        settings.addChild(new DrawerItem(ProductType.INFO_PRIVACY_POLICY, null, ResourceHelper.getStringByName("privacy_policy")));
        settings.addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM, null, ResourceHelper.getString(R.string.report_problem)));
        settings.addChild(new DrawerItem(ProductType.INFO_RATE_APP, null, ResourceHelper.getString(R.string.provide_feedback)));
        return Arrays.asList(settings);
    }

}
