/*
 * Base of the account layer. One subclass instance, chosen by the brand, serves the app; it marks
 * purchased products as keys in a shared preferences file and reconciles them with the
 * permitted-item map that a subclass loads. Products that are no longer allowed are passed through
 * activateItem and then deactivateItem, and are either collected in the caller's response list or
 * reported to listeners as retracted. At app start a connectivity receiver is registered so that
 * onConnectionChanged runs when the network comes up, and a stored last-check time lets isCheckDue
 * gate daily refreshes.
 */
package com.torvibex.container.account;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.LicenseType;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.dialog.ResultDialog;
import com.torvibex.container.dialog.UnavailableSingleDialog;
import com.torvibex.container.account.ivs.dialog.IvsLoginDialog;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;
import com.evrivo.branding.BrandSpecs;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AccountManager {

    private final AccountListeners listeners = new AccountListeners();

    /**
     * Created once, when the class loads, by the brand factory, so the concrete subclass depends
     * on the brand.
     */
    private static final AccountManager instance = BrandSpecs.getInstance().createAccountManager();
    private static final String serialPrefix = LicenseType.IVS_SERIAL.key;
    private final String lastCheckKey = "last_account_check";
    /**
     * Static, so every subclass reads and writes the same preferences file; a key from
     * buildPrefKey being present marks that product as purchased.
     */
    protected static final SharedPreferences prefs = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true);

    /**
     * Purchased items missing from permittedItems are reset and added to response;
     * permitted items are added to excludedItems unless already listed there
     * (or already purchased while not initialized). Returns whether anything changed.
     */
    public boolean syncItemStates(Map<Product2, Object> permittedItems, List<Product2> excludedItems, boolean isInitialized, LinkedList<Product2> response) {
        boolean changed;
        if (permittedItems != null) {
            LinkedList<Product2> purchased = getInstance().getPurchasedItems();
            changed = false;
            // Traced with purchased = [A, B] and permittedItems = {B, C}: A is missing from the
            // map, so it is activated, added to response and deactivated, and changed becomes
            // true; then B and C have their states applied.
            for (Product2 product : purchased) {
                if (permittedItems.get(product) == null) {
                    getInstance().activateItem(product);
                    response.add(product);
                    deactivateItem(product);
                    changed = true;
                }
            }
            applyItemStates(permittedItems);
            for (Product2 product : permittedItems.keySet()) {
                // && binds before ||, so a product is skipped when it is already excluded, or when
                // it was purchased and isInitialized is false; in the example above, with
                // isInitialized false and excludedItems empty, only C is added.
                if (!isInitialized && purchased.contains(product) || excludedItems.contains(product))
                    continue;
                excludedItems.add(product);
                changed = true;
            }
        } else {
            changed = false;
        }
        return changed;
    }

    public abstract Map<Product2, Object> loadItemStates(Context context);

    public static AccountManager getInstance() {
        return instance;
    }

    abstract public void activateItem(Product2 product);

    public boolean resolveUnknownItems() {
        LinkedList<Product2> unknownItems = new LinkedList<Product2>();
        for (Product2 product : getInstance().getPurchasedItems()) {
            if (LicenseType.typeOf(product) == LicenseType.UNKNOWN)
                unknownItems.add(product);
        }
        if (!unknownItems.isEmpty()) {
            for (Product2 product : unknownItems) {
                activateItem(product);
                deactivateItem(product);
            }
            // The purchases list is empty, so listeners see the unknown products only as
            // retracted.
            getInstance().getListeners().notifyItemsChanged(new LinkedList<Product2>(), unknownItems);
            return true;
        } else {
            return false;
        }
    }

    public AccountListeners getListeners() {
        return listeners;
    }

    public void applyItemStates(Map<Product2, Object> permittedItems) {
        for (final Product2 product : permittedItems.keySet())
            applyItemState(product, permittedItems.get(product));
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract boolean isAvailable(Context context);

    protected abstract void applyItemState(Product2 product, Object data);

    public void onProductStateChanged(Application application, Product2 product, Billing.PurchaseInfo purchase) {
    }

    abstract protected void deactivateItem(Product2 product);

    /**
     * For product id p, the key is the IVS_SERIAL license key followed by "_p".
     */
    protected String buildPrefKey(Product2 product) {
        return serialPrefix + "_" + product.id;
    }

    public LinkedList<Product2> getPurchasedItems() {
        LinkedList<Product2> items = new LinkedList<Product2>();
        // Only the presence of the key counts, not its stored value; the result keeps the order of
        // the AppSettings products.
        for (Product2 product : AppSettings.getInstance().getProducts())
            if (prefs.contains(buildPrefKey(product)))
                items.add(product);
        return items;
    }

    public void updateLastCheckTime() {
        prefs.edit()
                .putLong(lastCheckKey, System.currentTimeMillis())
                .apply();
    }

    public Dialog createAccountDialog(ActionBarActivity activity) {
        return new IvsLoginDialog(activity);
    }

    /**
     * Here and in createListDialog and formatDate the base returns null, so callers get no dialog
     * or text unless a subclass overrides these methods.
     */
    public Dialog createActionDialog(ActionBarActivity activity) {
        return null;
    }

    public Dialog createItemDialog(Activity activity, Product2 product) {
        return new UnavailableSingleDialog(activity, product);
    }

    public Dialog createListDialog(ActionBarActivity activity, List<Product2> products) {
        return null;
    }

    public CharSequence formatDate(Long date) {
        return null;
    }

    public Dialog createTitledDialog(Activity activity, CharSequence title, String entryPoint, CharSequence text) {
        return new ResultDialog(activity, title, entryPoint, text);
    }

    public Dialog createMessageDialog(Activity activity, CharSequence message) {
        return new ResultDialog(activity, message);
    }

    protected boolean isCheckDue() {
        // With no stored time, the default of 0 makes a check due at once; a check stored 25 hours
        // ago gives 90,000,000 ms, which is above the 86,400,000 ms in a day, so a check is due.
        return System.currentTimeMillis() - prefs.getLong(lastCheckKey, 0) > TimeUnit.DAYS.toMillis(1);
    }

    /** A network that comes up refreshes the account at once. */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once;
            // skipping that initial broadcast leaves the startup refresh to the call in
            // onAppStart.
            if (!isInitialStickyBroadcast() && DeviceUtils.isNetworkAvailable(context))
                onConnectionChanged(context, true);
        }
    };

    /** At start the account is refreshed when a check is due, later whenever the network comes up. */
    public void onAppStart(Application application) {
        application.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Passes connected as false on the startup path, unlike the receiver, which passes true;
        // the base implementation of onConnectionChanged does nothing.
        onConnectionChanged(application, false);
    }
    public void onAppStop(Application application) {}
    public void onResume() {}
    public void onConnectionChanged(Context context, boolean connected) {}
}
