package com.torvibex.container.analytics;

import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.CommerceAction;
import com.evrivo.analytics.ProductInfo;

/**
 * Reports the screens shown to the analytics tracker and remembers the last one with its product.
 */
public class ScreenTracker {
    /** Intent extra: id of the product a screen is opened for. */
    public static final String PRODUCT_ID = "tracking_product_id";

    public enum Type {MANAGE, CATALOG, WORDS, SPELLING_GAME}

    private static Pair<String, String> current;

    public static void track(Type type, String productId) {
        current = new Pair<>(type.name(), productId);
        final Product2 product = TextUtils.isEmpty(productId) ? null : AppSettings.getInstance().findProduct(productId);
        if (product == null) {
            LaunchApplication.getInstance().getDictionaryEngine().trackScreen(type.name());
        } else {
            LaunchApplication.getInstance().getDictionaryEngine().trackScreenWithProduct(type.name(),
                    new ProductInfo(product), CommerceAction.SHOW_DESCRIPTION);
        }
    }

    /** The last screen tracked and its product id, or null. */
    public static Pair<String, String> current() {
        return current;
    }
}
