package com.torvibex.container.account.impl;

import android.content.Context;

import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.Product2;

import java.util.HashMap;
import java.util.Map;

/**
 * The account logic of brands without accounts: no account is ever available, so no account
 * grants a product.
 */
public class NullAccountManager extends AccountManager {

    @Override
    public Map<Product2, Object> loadItemStates(Context context) {
        return new HashMap<Product2, Object>();
    }

    @Override
    public void activateItem(Product2 product) {
        prefs.edit().remove(buildPrefKey(product)).apply();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    /** Without an account there is nothing to grant. */
    @Override
    protected void applyItemState(Product2 product, Object data) {
    }

    /** Nothing was granted, so nothing expires. */
    @Override
    protected void deactivateItem(Product2 product) {
    }
}
