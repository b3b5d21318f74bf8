/*
 * Account manager for license-based ownership: a product counts as owned while a preference keyed
 * by buildPrefKey holds its id. Revoking removes that key together with the stored login and
 * password. createAccountDialog starts an interactive flow, showing IvsLoginDialog with a login
 * callback. onConnectionChanged starts a background sync, running LicenseFetchTask with stored
 * credentials and a sync callback. Both callbacks grant the current product when a license's ISBN
 * matches the brand ISBN. Each flow sets a busy flag before it starts, and each callback path
 * clears it through markIdle, which also records the check time.
 */
package com.torvibex.container.account.license;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.Utils;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.dialog.ResultDialog;
import com.torvibex.container.dialog.ResultDialogListener;
import com.torvibex.container.account.ivs.ui.IvsLoginDialog;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.AccountType;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import shdd.android.components.zanichelli.usercore.UserCoreException;
import shdd.android.components.zanichelli.usercore.classes.License;

public class LicenseManager extends AccountManager {
    /**
     * True from markBusy until a callback calls markIdle; while it is set, onConnectionChanged
     * starts no new sync.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Held so the check-time update and the clearing of the flag happen as one step relative to
     * markBusy.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The most recently created login dialog, reopened after an error message is dismissed.
     */
    private IvsLoginDialog dialog = null;

    private LicenseCallback createLoginCallback(final ActionBarActivity activity) {
        return new LicenseCallback() {
            @Override
            public void onResult(LicenseCheckResult result) {
                // An error takes priority: its message dialog reopens the login dialog on
                // dismissal so the user can retry.
                if (result.getErrorMessage() != null) {
                    ResultDialog resultDialog = (ResultDialog) AccountManager.getInstance().createMessageDialog(activity,
                            result.getErrorMessage());
                    resultDialog.setListener(new ResultDialogListener() {
                        @Override
                        public void onDismissed(Dialog dialog, boolean canceled) {
                            if(LicenseManager.this.dialog != null) {
                                LicenseManager.this.dialog.show();
                            }
                        }
                    });
                    resultDialog.show();
                } else if (result.getLicenses() != null && !result.getLicenses().isEmpty()) {
                    for (License l : result.getLicenses()) {
                        // On the first license whose ISBN matches the brand ISBN, the current
                        // product is granted, listeners and the user are told, and My Dictionaries
                        // is opened. The early return means markIdle runs once on this path as
                        // well.
                        if (BrandSpecs.getInstance().getProductIsbn().equals(l.isbn)) {
                            // The state argument is null because applyItemState here stores only
                            // the product id and ignores state.
                            applyItemState(LaunchApplication.getCurrentProduct(), null);
                            AccountManager.getInstance().getListeners().notifyLoggedIn();
                            Toast.makeText(activity, Html.fromHtml(activity.getString(R.string.ivs_logged_in_toast)
                                    .replaceAll("%username%", "<b>" + result.getUserName() + "</b>")), Toast.LENGTH_LONG).show();
                            //opening my dictionaries screen
                            MenuNavigator.runOrDeferActionNoExtra(null, activity, ProductType.MY_DICTIONARIES_MANAGE);
                            markIdle();
                            return;
                        }
                    }
                    //licenses exists but current is not among them
                    ((ResultDialog) AccountManager.getInstance().createTitledDialog(activity,
                            ResourceHelper.getStringByKey("mz_not_bought"),
                            null,
                            null)).show();
                } else {
                    ((ResultDialog) AccountManager.getInstance().createTitledDialog(activity,
                            activity.getText(R.string.ivs_error),
                            null,
                            null)).show();
                }

                // Reached by the error, unmatched-licenses and no-licenses paths, so each outcome
                // clears the busy flag exactly once.
                markIdle();
            }
        };
    }

    private void markBusy() {
        lock.lock();
        try {
            inProgress.set(true);
        } finally {
            lock.unlock();
        }
    }

    private void markIdle() {
        lock.lock();
        try {
            // The check time is refreshed whenever work ends, including after errors and failed
            // logins.
            updateLastCheckTime();
            inProgress.set(false);
        } finally {
            lock.unlock();
        }
    }

    private LicenseCallback createSyncCallback() {
        return new LicenseCallback() {
            @Override
            public void onResult(LicenseCheckResult result) {
                // Only a UserCoreException with code -21 or -222 revokes access; any other
                // exception leaves items unchanged and just ends the sync.
                if (result != null && result.getException() instanceof UserCoreException) {
                    UserCoreException e = (UserCoreException) result.getException();
                    // For these codes every purchased item is revoked through activateItem, and
                    // listeners are notified that access is no longer available.
                    if (e.getErrorCode() == -21 || e.getErrorCode() == -222) {
                        for (Product2 item : getPurchasedItems()) {
                            activateItem(item);
                        }
                        getListeners().notifyInaccessible();
                    }
                } else if (result != null && result.getLicenses() != null) {
                    // The purchased list is read before any change, so it decides below whether
                    // this sync grants or revokes.
                    List<Product2> items = getPurchasedItems();
                    // An empty or missing license list changes nothing; the sync just ends.
                    if (!result.getLicenses().isEmpty()) {
                        for (License item : result.getLicenses()) {
                            if (BrandSpecs.getInstance().getProductIsbn().equals(item.isbn)) {
                                // The current product is granted only when nothing is purchased
                                // yet, so repeated syncs with the same license send no further
                                // change notices. Example: no purchased items plus a matching ISBN
                                // adds the current product and reports it as added.
                                if (items.size() < 1) {
                                    applyItemState(LaunchApplication.getCurrentProduct(), null);
                                    getListeners().notifyItemsChanged(Collections.singletonList(LaunchApplication.getCurrentProduct()),
                                            new ArrayList<Product2>());
                                }
                                markIdle();
                                return;
                            }
                        }

                        //licenses exist but current product was not found among them
                        if (items.size() > 0) {
                            // Only the current product is revoked and reported as removed, even if
                            // the purchased list held other items.
                            activateItem(LaunchApplication.getCurrentProduct());
                            getListeners().notifyItemsChanged(new ArrayList<Product2>(),
                                    Collections.singletonList(LaunchApplication.getCurrentProduct()));
                        }
                    }
                }
                markIdle();
            }
        };
    }

    @Override
    public Dialog createAccountDialog(ActionBarActivity activity) {
        // The flag is set before the dialog exists and is cleared only when the login callback
        // receives a result.
        markBusy();
        return dialog = new IvsLoginDialog(activity, createLoginCallback(activity));
    }

    @Override
    public void onConnectionChanged(Context context, boolean hasConnection) {
        // Guards run in order: busy, registry running, no network, then a lost connection with no
        // check due. When hasConnection is true, the sync runs whether or not a check is due.
        if (isBusy()) {
            return;
        }

        if (ProductRegistry.getInstance().isRunning()) {
            return;
        }
        if (! DeviceUtils.isNetworkAvailable(context)) {
            return;
        }
        if (!hasConnection && !isCheckDue()) {
            return;
        }

        markBusy();
        // Uses the single-argument constructor, so the sync relies on the credentials saved by an
        // earlier login.
        Utils.executeParallel(new LicenseFetchTask(createSyncCallback()), new Void[0]);
    }

    @Override
    public void activateItem(Product2 item) {
        // Revocation removes the product's key along with the stored login and password in a
        // single apply.
        prefs.edit()
                .remove(buildPrefKey(item))
                .remove("user_login")
                .remove("user_password")
                .apply();
    }

    @Override
    public void applyItemState(Product2 item, Object state) {
        // Writing the product id under the product's key is what marks it as owned for isAvailable
        // and the purchase lookups; each call also sends an account event to analytics.
        prefs.edit()
                .putString(buildPrefKey(item), item.productId)
                .apply();

        ProductInfo pi = new ProductInfo(item);
        LaunchApplication.getInstance().getDictionaryEngine().trackAccountEvent(pi, AccountType.MZ);
    }

    @Override
    public boolean isEnabled() {
        // Always returns false, whatever is stored.
        return false;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Availability depends only on whether the first catalog product's key is stored.
        return prefs.contains(buildPrefKey(AppSettings.getInstance().getProducts().get(0)));
    }

    @Override
    public Map<Product2, Object> loadItemStates(Context context) {
        // Each purchased product maps to a null state; with no purchases the map is empty.
        Map<Product2, Object> products = new HashMap<>();

        List<Product2> paidProducts = getPurchasedItems();
        if (!paidProducts.isEmpty()) {
            for (Product2 paidProduct : paidProducts) {
                products.put(paidProduct, null);
            }
        }

        return products;
    }

    @Override
    protected void deactivateItem(Product2 item) {
        // only reports the expiry to analytics
        String action = "EXPIRED_" + item.getTitle("_").replace(" ", "_");

        // The action is "EXPIRED_" followed by the title with spaces replaced, e.g. a title "My
        // Dict" gives "EXPIRED_My_Dict".
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("ACCOUNT_ACTION", action);
    }

    /**
     * Reads the atomic flag without taking the lock.
     */
    public boolean isBusy() {
        return inProgress.get();
    }
}
