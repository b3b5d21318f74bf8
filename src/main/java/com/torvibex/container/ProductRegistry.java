package com.torvibex.container;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.vending.Billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the licences the store and the accounts hold in step with the app: restores purchases
 * (one RestoreController at a time), runs the silent start-up check, consumes purchases, records
 * purchase results, and tells its observers which products were licensed or lost.
 */
public class ProductRegistry {

    public interface ProductObserver {
        void onProductsUpdated(HashSet<Product2> added, ArrayList<Product2> removed);
    }

    public interface RestoreListener {
        void onRestored();
    }

    /** The brand's part of a restore, run once the store and accounts have answered. */
    public interface RestoreFlow {
        void start(Billing.InAppResult inApp, HashSet<Product2> migration);

        void cancel();

        interface FlowListener {
            void onFlowComplete(HashMap<Product2, Boolean> standalones, LinkedList<String> updates);
        }
    }

    /**
     * One restore. It reports through handleResult: SUCCESS with a map of what was found ("in_app",
     * "migration", "ivs-serial", "standalones", "updates"), or ERROR with a message.
     */
    public abstract static class RestoreBase {
        protected final ContextWrapper context;
        protected final boolean silent;
        protected final Account[] accounts;
        protected Dialog progressDialog;

        RestoreBase(ContextWrapper context, boolean silent, Account[] accounts) {
            this.context = context;
            this.silent = silent;
            this.accounts = accounts;
        }

        protected abstract void startRestore();

        protected abstract void restoreInApp(ArrayList<String> purchases);

        protected abstract void cancelRestore();

        protected void showProgress() {
            progressDialog = ProgressDialog.show(context, null, Utils.restorePurchasesLabel(context), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getInstance().stop();
                        }
                    });
        }

        protected void handleResult(Pair<ResultCode, Object> result) {
            getInstance().onRestoreResult(this, result);
        }
    }

    /** Restore flow of brands without standalone apps to take over: nothing more to do. */
    public static class StoreRestoreFlow implements RestoreFlow {
        private final RestoreFlow.FlowListener listener;
        private boolean cancelled;

        public StoreRestoreFlow(RestoreFlow.FlowListener listener) {
            this.listener = listener;
        }

        @Override
        public void start(Billing.InAppResult inApp, HashSet<Product2> migration) {
            if (!cancelled) {
                listener.onFlowComplete(new HashMap<Product2, Boolean>(), new LinkedList<String>());
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private static ProductRegistry instance;

    private final HashSet<ProductObserver> observers = new HashSet<ProductObserver>(2);
    private RestoreBase current;
    private RestoreListener listener;
    private HashSet<Product2> licensedBefore;
    private boolean restored;

    public static ProductRegistry getInstance() {
        if (instance == null) {
            instance = new ProductRegistry();
        }
        return instance;
    }

    private ProductRegistry() {
    }

    public void addObserver(ProductObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ProductObserver observer) {
        observers.remove(observer);
    }

    public boolean isRunning() {
        return current != null;
    }

    /** A restore has completed in this run of the app. */
    public boolean isRestored() {
        return restored;
    }

    /** The silent restore run at start-up. */
    public void startCheck(ContextWrapper context, Account[] accounts) {
        begin(new RestoreController(context, true, accounts), null).startRestore();
    }

    /** A restore asked for without the user: silent. */
    public void requestRestore(Activity activity, Account[] accounts) {
        requestRestore(activity, accounts, true, null);
    }

    public void requestRestore(Activity activity, Account[] accounts, boolean silent, RestoreListener listener) {
        begin(new RestoreController(activity, silent, accounts), listener).startRestore();
    }

    /** Stops the silent check or restore under way; a restore the user asked for runs on until its dialog is cancelled. */
    public void cancel() {
        if (current != null && current.silent) {
            stop();
        }
    }

    private void stop() {
        if (current != null) {
            final RestoreBase restore = current;
            current = null;
            listener = null;
            restore.cancelRestore();
        }
    }

    /** Gives the store's purchases of the SKUs back and drops them here, then reads them anew. */
    public void consumePurchases(final Activity activity, final ArrayList<String> skus) {
        final RestoreBase check = begin(new RestoreController(activity, true, new Account[0]), null);
        Utils.executeParallel(new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return new Billing(activity).consume(skus);
            }

            @Override
            protected void onPostExecute(ArrayList<String> consumed) {
                for (String sku : consumed) {
                    final Product2 product = AppSettings.getInstance().findProduct(sku);
                    if (product != null) {
                        LicenseType.clearPurchase(product);
                    }
                }
                if (current == check) {
                    check.restoreInApp(skus);
                }
            }
        });
    }

    /** Keeps the store's record of a paid purchase (request 666); returns whether it was one. */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 666 || resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("INAPP_PURCHASE_DATA")) {
            return false;
        }
        final Billing.PurchaseInfo purchase = (Billing.PurchaseInfo) data.getSerializableExtra("INAPP_PURCHASE_DATA");
        final Product2 product = AppSettings.getInstance().findProduct(purchase.productId);
        if (product == null) {
            return false;
        }
        final HashSet<Product2> before = licensed();
        LicenseType.savePurchase(product, purchase);
        notifyObservers(before);
        return true;
    }

    private RestoreBase begin(RestoreBase restore, RestoreListener listener) {
        stop();
        current = restore;
        this.listener = listener;
        licensedBefore = licensed();
        return restore;
    }

    private void onRestoreResult(RestoreBase restore, Pair<ResultCode, Object> result) {
        if (restore != current) {
            return;
        }
        final RestoreListener done = listener;
        current = null;
        listener = null;
        if (restore.progressDialog != null && restore.progressDialog.isShowing()) {
            restore.progressDialog.dismiss();
        }
        switch (result.first) {
            case SUCCESS:
                apply((HashMap<String, Object>) result.second);
                restored = true;
                notifyObservers(licensedBefore);
                if (done != null) {
                    done.onRestored();
                }
                break;
            case ERROR:
                if (!restore.silent && restore.context instanceof FragmentActivity) {
                    DialogFactory.showErrorDialog((FragmentActivity) restore.context, (String) result.second);
                }
                break;
            default:
                break;
        }
    }

    /** Grants what the store and the accounts hold. */
    private void apply(HashMap<String, Object> found) {
        final Billing.InAppResult inApp = (Billing.InAppResult) found.get("in_app");
        if (inApp != null) {
            for (Billing.PurchaseInfo purchase : inApp.purchases) {
                final Product2 product = AppSettings.getInstance().findProduct(purchase.productId);
                if (product != null) {
                    LicenseType.savePurchase(product, purchase);
                }
            }
        }
        final HashSet<Product2> migration = (HashSet<Product2>) found.get("migration");
        if (migration != null) {
            for (Product2 product : migration) {
                LicenseType.setMarketPurchased(product, true);
            }
        }
        final Map<Product2, Object> itemStates = (Map<Product2, Object>) found.get("ivs-serial");
        if (itemStates != null) {
            AccountManager.getInstance().syncItemStates(itemStates, new ArrayList<Product2>(), restored,
                    new LinkedList<Product2>());
        }
    }

    private static HashSet<Product2> licensed() {
        return new HashSet<Product2>(AppSettings.getProductsOfTypes());
    }

    private void notifyObservers(HashSet<Product2> before) {
        final HashSet<Product2> added = licensed();
        final ArrayList<Product2> removed = new ArrayList<Product2>(before);
        removed.removeAll(added);
        added.removeAll(before);
        for (ProductObserver observer : new ArrayList<ProductObserver>(observers)) {
            observer.onProductsUpdated(added, removed);
        }
    }
}
