package com.torvibex.container;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torvibex.ActionBarActivity;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Offers once to open a dictionary whose base has just been downloaded.
 */
public class BannerHelper {

    private static SharedPreferences prefs() {
        return PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.ProductState);
    }

    /** Forgets the downloads of products whose base is no longer on the device. */
    public static void refresh() {
        final SharedPreferences.Editor editor = prefs().edit();
        for (Product2 product : AppSettings.getInstance().getProducts()) {
            final DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, product.getPrimaryItem());
            if (prefs().contains(ProductState.downloadedKey(product)) && state != DownloadManager.DownloadState.DOWNLOADED) {
                editor.remove(ProductState.downloadedKey(product)).remove(promptedKey(product));
            }
        }
        editor.apply();
    }

    /** Downloaded and not offered yet. */
    public static boolean needsPrompt(Product2 product) {
        return prefs().contains(ProductState.downloadedKey(product)) && !prefs().getBoolean(promptedKey(product), false);
    }

    public static void showPrompt(final Activity activity, final Product2 product, final DownloadManager.DownloadState state) {
        prefs().edit().putBoolean(promptedKey(product), true).apply();
        DialogFactory.showYesNoDialog((ActionBarActivity) activity, product.getTitle(),
                activity.getString(R.string.app_ready_for_use), new Runnable() {
                    @Override
                    public void run() {
                        ProductActions.open((ActionBarActivity) activity, product, state);
                    }
                });
    }

    private static String promptedKey(Product2 product) {
        return "prompted_" + product.id;
    }
}
