/*
 * Reads the feature names listed in the catalogue settings into a set of known flags, and decides
 * which catalogue buttons and options a product gets. The answers come from the shared AppSettings
 * instance, the product's own data and DownloadManager state, queried anew on each call.
 */
package com.torvibex.container.catalog;

import android.content.Context;

import com.torvibex.container.DownloadManager;
import com.torvibex.dictionary.LaunchApplication;

import java.util.EnumSet;
import java.util.Set;

/**
 * Features the catalogue settings switch on ("features"), and the catalogue buttons a product gets.
 */
public class FeatureFlags {

    public enum FeatureFlag {
        SHOW_POLICY_DRAWER,
        SHOW_SETTINGS
    }

    public static Set<FeatureFlag> getEnabledFlags() {
        final Set<FeatureFlag> flags = EnumSet.noneOf(FeatureFlag.class);
        // Names must match a constant exactly, case included. Unknown names are skipped, and
        // repeated names collapse in the EnumSet. Without a "features" array the set is empty.
        for (String name : AppSettings.toList(AppSettings.getInstance().getFeatures())) {
            try {
                flags.add(FeatureFlag.valueOf(name));
            } catch (IllegalArgumentException e) {
                // unknown feature name: ignore
            }
        }
        return flags;
    }

    public static Set<FeatureFlag> getFlags() {
        return getEnabledFlags();
    }

    public static boolean hasDemoButton(Product2 product) {
        // Shown only when the catalogue lists a demo dictionary base for the product.
        return product.getItem(true) != null;
    }

    public static boolean hasEnterCodeButton(Product2 product) {
        // Depends only on the catalogue's "serial_enabled", not on the product.
        return AppSettings.getInstance().isSerialEnabled();
    }

    public static boolean hasBuyButton(Product2 product) {
        return !AppSettings.getInstance().isPurchasesDisabled() && !product.isFree();
    }

    /** Length of the product's promo period in days, as a number. */
    public static String getTrialDays(Product2 product) {
        // Without a promo, Promo.NONE has no dates and this gives "0". A promo from the first to
        // the tenth of a month gives "10", because the end day runs to its last second and one is
        // added.
        return String.valueOf(product.getPromo().getDaysCount());
    }

    /** The current product's morphology base is on the device. */
    public static boolean isMorphologyEnabled(Context context) {
        // The context is not used. Without a current product the answer is false; otherwise one
        // MORPHO item that is downloaded or in the assets is enough.
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (product != null) {
            for (CatalogItem item : product.getItemsByType(CatalogItem.ProductType.MORPHO)) {
                if (DownloadManager.getInstance().getDownloadState(product, item).isAnyOf(
                        DownloadManager.DownloadState.DOWNLOADED, DownloadManager.DownloadState.ASSETS)) {
                    return true;
                }
            }
        }
        return false;
    }
}
