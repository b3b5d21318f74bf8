package com.torvibex.security.trial;

import android.content.SharedPreferences;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Calendar;

/**
 * The one-time notices about the trial of the current product, its time-limited catalogue promo:
 * how many days it lasts when it starts, or until when it runs when its start is not known. Each
 * notice is answered true once per product (preferences "fu").
 */
public class TrialManager {
    private static TrialManager instance;

    public static TrialManager getInstance() {
        if (instance == null) {
            instance = new TrialManager();
        }
        return instance;
    }

    private TrialManager() {
    }

    /** A trial of known length has started and its notice is due. */
    public boolean hasStarted() {
        final Product2 product = LaunchApplication.getCurrentProduct();
        return product != null && product.isTrial() && product.getPromo().getDaysCount() > 0
                && takeNotice(product);
    }

    /** A trial with an end date only runs and its notice is due. */
    public boolean isGranted() {
        final Product2 product = LaunchApplication.getCurrentProduct();
        return product != null && product.isTrial() && product.getPromo().isTrial()
                && product.getPromo().getDaysCount() == 0 && takeNotice(product);
    }

    /** The last day of the current product's trial, or null without one. */
    public Calendar getExpiryDate() {
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (product == null || !product.getPromo().isTrial()) {
            return null;
        }
        final Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, product.getPromo().getDaysLeft());
        return date;
    }

    private static boolean takeNotice(Product2 product) {
        final SharedPreferences prefs = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.FirstUse);
        final String key = "trial_notice_" + product.id;
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }
}
