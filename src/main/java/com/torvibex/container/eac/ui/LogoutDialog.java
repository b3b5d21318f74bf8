/*
 * Confirmation dialog for logging out of the entitlement account. The message names the stored
 * login. Confirming calls activateItem on each purchased item, removes the stored login and
 * password, and then notifies account listeners.
 */
package com.torvibex.container.eac.ui;

import android.text.Html;
import android.text.Spanned;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

public class LogoutDialog extends com.torvibex.container.dialog.LogoutDialog {

    public LogoutDialog(ActionBarActivity activity) {
        super(activity);
    }

    @Override
    protected Spanned getMessage(ActionBarActivity activity) {
        // An absent login shows as an empty bold name, and %linebreaks% becomes two HTML line
        // breaks.
        String user = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true)
                .getString("user_login", "");
        return Html.fromHtml(activity.getString(R.string.ivs_logout_message)
                .replace("%username%", "<b>" + user + "</b>").replaceAll("%linebreaks%", "<br/><br/>"));
    }

    @Override
    protected void onConfirm(ActionBarActivity activity) {
        dismiss();
        // Items are processed while the stored login is still present, before the preferences edit
        // below.
        for (Product2 item : AccountManager.getInstance().getPurchasedItems()) {
            AccountManager.getInstance().activateItem(item);
        }
        // the stored login goes too when no purchased item is left to take it along
        PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true).edit()
                .remove("user_login").remove("user_password").apply();
        // Listeners are notified last, after the preferences edit is applied, so any that read the
        // login find it already removed.
        AccountManager.getInstance().getListeners().notifyLoggedOut();
    }
}
