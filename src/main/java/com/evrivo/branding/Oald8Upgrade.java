package com.evrivo.branding;

import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.DialogFactory;

/**
 * Offer of the full dictionary to a demo user, from the drawer's upgrade entry.
 */
public class Oald8Upgrade {

    /**
     * Confirming starts the brand's purchase of the current product; the activity must be an
     * ActionBarActivity.
     */
    public static void show(final FragmentActivity activity) {
        DialogFactory.showConfirmDialog(activity, activity.getString(R.string.drawer_oald8_upgrade),
                activity.getString(R.string.in_app_buy), new Runnable() {
                    @Override
                    public void run() {
                        BrandSpecs.getInstance().startProductPurchase((ActionBarActivity) activity);
                    }
                });
    }
}
