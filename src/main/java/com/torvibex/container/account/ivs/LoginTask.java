package com.torvibex.container.account.ivs;

import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import shdd.android.components.ivs.account.IvsAccount;

/**
 * Finishes an IVS sign-in: loads the items the account grants and applies them, tells the
 * listeners and opens My dictionaries. Without an account (the sign-in was refused) it calls
 * onFinished instead.
 */
public abstract class LoginTask extends AsyncTask<Void, Void, Map<Product2, Object>> {
    private final ActionBarActivity activity;
    private final IvsAccount account;

    protected LoginTask(ActionBarActivity activity, IvsAccount account) {
        this.activity = activity;
        this.account = account;
    }

    /** Called when the sign-in did not go through. */
    protected abstract void onFinished();

    @Override
    protected Map<Product2, Object> doInBackground(Void... params) {
        return account == null ? null : AccountManager.getInstance().loadItemStates(activity.getApplicationContext());
    }

    @Override
    protected void onPostExecute(Map<Product2, Object> itemStates) {
        if (itemStates == null) {
            onFinished();
            return;
        }
        AccountManager.getInstance().syncItemStates(itemStates, new ArrayList<Product2>(), true, new LinkedList<Product2>());
        AccountManager.getInstance().getListeners().notifyLoggedIn();
        Toast.makeText(activity, Html.fromHtml(activity.getString(R.string.ivs_logged_in_toast)
                .replace("%username%", "<b>" + account.getName() + "</b>")), Toast.LENGTH_LONG).show();
        MenuNavigator.runOrDeferActionNoExtra(null, activity, ProductType.MY_DICTIONARIES_MANAGE);
    }
}
