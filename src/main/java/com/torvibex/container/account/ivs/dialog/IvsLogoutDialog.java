/*
 * Logout confirmation for the current IVS account. The message names the user in bold. On confirm
 * the dialog closes, IvsLogout.logout is given the current account, the stored account is cleared,
 * activateItem runs for each purchased item, and listeners are told of the logout. One IvsSettings
 * instance is created lazily and reused for all of these calls.
 */
package com.torvibex.container.account.ivs.dialog;

import android.text.Html;
import android.text.Spanned;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.dialog.LogoutDialog;
import com.torvibex.container.account.ivs.IvsLogout;
import com.torvibex.container.account.ivs.IvsSettings;
import com.torvibex.container.catalog.Product2;

import shdd.android.components.ivs.account.IvsAccount;

public class IvsLogoutDialog extends LogoutDialog {
    private IvsSettings settings;

    public IvsLogoutDialog(ActionBarActivity activity) {
        super(activity);
    }

    /**
     * Built on first use from the application context of the activity field inherited from
     * LogoutDialog.
     */
    private IvsSettings getSettings() {
        if (settings == null) {
            settings = new IvsSettings(activity.getApplicationContext());
        }

        return settings;
    }

    @Override
    protected Spanned getMessage(ActionBarActivity activity) {
        IvsAccount user = IvsAccount.getCurrent(getSettings());
        // The user name is inserted inside bold tags, and each "%linebreaks%" becomes two HTML
        // line breaks before Html.fromHtml parses the text.
        return Html.fromHtml(activity.getString(R.string.ivs_logout_message)
                .replace("%username%", "<b>" + user.getName() + "</b>")
                .replaceAll("%linebreaks%", "<br/><br/>"));
    }

    @Override
    protected void onConfirm(ActionBarActivity activity) {
        dismiss();
        // The current account is fetched and passed to logout before IvsAccount.clear runs on the
        // next line.
        IvsLogout.logout(activity.getApplication(), getSettings(), IvsAccount.getCurrent(getSettings()));
        IvsAccount.clear(getSettings());
        // activateItem is the account manager's own handler; in LicenseManager, for example, it
        // removes the item's key and the stored credentials.
        for (Product2 item : AccountManager.getInstance().getPurchasedItems()) {
            AccountManager.getInstance().activateItem(item);
        }
        AccountManager.getInstance().getListeners().notifyLoggedOut();
    }
}
