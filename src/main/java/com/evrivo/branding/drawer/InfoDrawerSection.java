/*
 * Builds one INFO root for the navigation drawer whose children depend on brand and app settings.
 * EULA, help, irregular verbs and brand web entries appear only when their conditions hold. News,
 * report-problem, rate-app and privacy-policy entries are always present. The software entry is
 * inserted either first or after everything added so far, depending on a brand flag. It is always
 * placed before privacy policy is appended.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.branding.BrandSpecs;

import java.util.Collection;
import java.util.Collections;

/**
 * Information section
 */

public class InfoDrawerSection extends NavDrawerController {

    public InfoDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem root = new DrawerItem(ProductType.INFO);

        // The EULA entry needs at least one rights label from the brand.
        if(BrandSpecs.getInstance().getRightLabels().length>0)
            root.addChild(new DrawerItem(ProductType.INFO_EULA));
        // Help is shown only when the link resolved from the custom-font flag is non-empty; a null
        // link also hides it.
        boolean hasHelp = !TextUtils.isEmpty(AppSettings.getInstance().resolveLink(BrandSpecs.getInstance().hasCustomFontSupport(), true));
        if (hasHelp)
            root.addChild(new DrawerItem(ProductType.INFO_HELP));
        // Both the setting and at least one downloaded dictionary are required.
        if (AppSettings.getInstance().hasIrregularVerbs() && Utils.hasDownloadedDictionary()) {
            root.addChild(new DrawerItem(ProductType.IRREGULAR_VERBS));
        }
        root.addChild(new DrawerItem(ProductType.INFO_NEWS))
            .addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM));

            root.addChild(new DrawerItem(ProductType.INFO_RATE_APP));

        boolean hasAdditionalSite = !TextUtils.isEmpty(AppSettings.getInstance().resolveLink(BrandSpecs.getInstance().getDictionaryInfo(), true));
        if (hasAdditionalSite)
            root.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB));
        // Index 0 puts software at the top; otherwise it is appended at the current size. For
        // example, with EULA, news, report and rate already added, the size is 4 and software
        // becomes the fifth child, still ahead of privacy policy.
        root.insertChild(BrandSpecs.getInstance().isEnabledC() ? 0 : root.children.size(), new DrawerItem(ProductType.INFO_SOFTWARE));
        root.addChild(new DrawerItem(ProductType.INFO_PRIVACY_POLICY));

        // The drawer gets a single top-level INFO group with all entries as its children.
        return Collections.singletonList(root);
    }

}
