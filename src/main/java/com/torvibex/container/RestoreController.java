/*
 * Restores purchases for a RestoreBase. A background task gathers in-app purchase results, catalog
 * products matched from each account's purchases, and stored item states when the account manager
 * is available, all into one map. On the main thread it either reports an error or hands the
 * in-app result and the migration set to a brand-chosen RestoreFlow. When that flow completes, it
 * adds standalones and updates to the same map and reports SUCCESS. restoreInApp is a shorter path
 * that only queries the named in-app purchases. The current task and flow are kept in fields so
 * cancelRestore can stop them and close the progress dialog.
 */
package com.torvibex.container;

import android.accounts.Account;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Pair;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;
import com.evrivo.branding.BrandSpecs;
import shdd.android.components.remote.purchase.Product;
import shdd.android.components.purchase.PurchaseClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

class RestoreController extends ProductRegistry.RestoreBase
{
    /**
     * Set only after the gathering task succeeds, so it stays null while gathering runs and after
     * a billing error.
     */
    private ProductRegistry.RestoreFlow restoreFlow;
    /**
     * Holds whichever task started last, either the gathering task or an in-app query;
     * cancelRestore acts only on this one.
     */
    private AsyncTask<Void, Void, Object> restoreTask;

    RestoreController(ContextWrapper context, boolean silent, Account[] accounts)
    {
        super(context, silent, accounts);
    }

    @Override
    protected void startRestore()
    {
        // Starts CheckManager only when it is not already running, so it is not started twice.
        if (!CheckManager.getInstance().isRunning())
            CheckManager.getInstance().start(context);
        // A silent restore shows no progress dialog.
        if (!silent)
            showProgress();
        // The task is stored in the field before it runs, so cancelRestore can reach it from the
        // start.
        restoreTask = createRestoreTask();
        Utils.executeParallel(restoreTask);
    }

    @Override
    protected void restoreInApp(final ArrayList<String> purchases)
    {
        AsyncTask<Void, Void, Object> task =
            new AsyncTask<Void, Void, Object>()
            {
                @Override protected Billing.InAppResult doInBackground(Void... params)
                {
                    // Runs off the main thread and queries only the purchase ids passed in.
                    return new Billing(context).queryInAppPurchases(purchases);
                }

                @Override protected void onPostExecute(Object result)
                {
                    super.onPostExecute(result);
                    if (result instanceof Billing.InAppResult)
                    {
                        Billing.InAppResult in_app = (Billing.InAppResult)result;
                        // A billing error becomes an ERROR result carrying a build-mode-specific
                        // message that includes the brand name.
                        if (in_app.error != null)
                        {
                            handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR,
                                context.getString(BuildMode.getInstance().pick(R.string.restore_purchasing_in_app_error,
                                    R.string.restore_purchasing_in_app_error_standalone),
                                    AppSettings.getInstance().getBrandName())));
                        }
                        else
                        {
                            // A successful result is wrapped under "in_app", the same key the full
                            // restore uses, so result handling reads both paths the same way.
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("in_app", in_app);
                            handleResult(new Pair<ResultCode, Object>(ResultCode.SUCCESS, data));
                        }
                    }
                }
            };
        Utils.executeParallel(task);
        // Replaces any earlier task reference, so cancelRestore now targets this query.
        restoreTask = task;
    }

    @Override
    protected void cancelRestore()
    {
        // Tasks that have already finished are left alone; cancel(true) may interrupt the worker
        // thread.
        if (restoreTask != null && restoreTask.getStatus() != AsyncTask.Status.FINISHED)
            restoreTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // A flow exists only once gathering has handed off to it.
        if (restoreFlow != null)
            restoreFlow.cancel();
    }

    private AsyncTask<Void, Void, Object> createRestoreTask()
    {
        return new AsyncTask<Void, Void, Object>()
        {
            // The listener writes into the same map the background task filled. The final SUCCESS
            // result therefore carries in_app, migration, the optional ivs-serial and, when
            // non-empty, standalones and updates.
            private ProductRegistry.RestoreFlow.FlowListener createFlowListener(final HashMap<String, Object> person)
            {
                return new ProductRegistry.RestoreFlow.FlowListener()
                {
                    @Override public void onFlowComplete(HashMap<Product2, Boolean> standalones,
                                                         LinkedList<String> updates)
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // Keys are added only for non-empty results, so a consumer must treat a
                        // missing "standalones" or "updates" key as none.
                        if (standalones.size() > 0)
                            person.put("standalones", standalones);
                        if (!updates.isEmpty())
                            person.put("updates", updates);
                        handleResult(new Pair<ResultCode, Object>(ResultCode.SUCCESS, person));
                    }
                };
            }

            @Override protected Object doInBackground(Void... params)
            {
                HashMap<String, Object> person = new HashMap<String, Object>();
                // onPostExecute reads these keys back. "in_app" is cast to Billing.InAppResult
                // there without a check, and "migration" to a HashSet of products.
                person.put("in_app", new Billing(context).queryInAppPurchases());
                person.put("migration", collectMigrationItems());
                if (AccountManager.getInstance().isAvailable(context))
                {
                    // This key is present only when the account manager is available and is
                    // omitted otherwise.
                    person.put("ivs-serial", AccountManager.getInstance().loadItemStates(context));
                }
                return person;
            }

            // For each account, fetches the purchased products and maps each one to a catalog
            // product, first by id and then by package name if the id has no match. Matches go
            // into a set, so a product owned on two accounts counts once. An account whose fetch
            // throws is skipped instead of failing the whole restore.
            private HashSet<Product2> collectMigrationItems()
            {
                HashSet<Product2> migration = new HashSet<Product2>();
                for (int i = 0; i < accounts.length; i++)
                {
                    Collection<Product> purchases;
                    try
                    {
                        PurchaseClient client = new PurchaseClient();
                        purchases = client.fetchPurchases(accounts[i].name).getProducts();
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                    AppSettings app = AppSettings.getInstance();
                    for (Product purchase : purchases)
                    {
                        // The purchase id is converted to a string because the catalog lookup
                        // takes string ids.
                        Product2 product = app.findProduct(String.valueOf(purchase.getId()));
                        if (product == null)
                            product = app.findProductByPackage(purchase.getPackageName());
                        if (product != null)
                            migration.add(product);
                    }
                }
                return migration;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                super.onPostExecute(result);
                // An Exception result reports the same error message as a billing error, after
                // closing the progress dialog.
                if (result instanceof Exception)
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR,
                        context.getString(BuildMode.getInstance().pick(R.string.restore_purchasing_in_app_error,
                            R.string.restore_purchasing_in_app_error_standalone),
                            AppSettings.getInstance().getBrandName())));
                }
                else
                {
                    HashMap<String, Object> person = (HashMap<String, Object>)result;
                    Billing.InAppResult in_app = (Billing.InAppResult)person.get("in_app");
                    // A billing error stops the restore before any flow is created, so restoreFlow
                    // stays null.
                    if (in_app.error != null)
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR,
                            context.getString(BuildMode.getInstance().pick(R.string.restore_purchasing_in_app_error,
                                R.string.restore_purchasing_in_app_error_standalone),
                                AppSettings.getInstance().getBrandName())));
                    }
                    else
                    {
                        // BrandSpecs chooses the flow implementation. The flow is stored so
                        // cancelRestore can cancel it while it runs.
                        restoreFlow = BrandSpecs.getInstance().createRestoreFlow(context, createFlowListener(person));
                        restoreFlow.start((Billing.InAppResult)person.get("in_app"), (HashSet<Product2>)person.get("migration"));
                    }
                }
            }
        };
    }
}
