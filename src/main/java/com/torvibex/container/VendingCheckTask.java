/*
 * Runs the owned-purchase query for CheckManager on a parallel AsyncTask. It gathers the ids of
 * base, catalog and extra products, waits briefly and asks Billing which are owned. It then hands
 * the result to CheckTask.onResult on the UI thread.
 */
package com.torvibex.container;

import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;

import java.util.ArrayList;

class VendingCheckTask extends CheckManager.CheckTask {

    private AsyncTask<Void, Void, Billing.Result> task;

    VendingCheckTask(ContextWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected void execute() {
        task = new AsyncTask<Void, Void, Billing.Result>() {
            @Override
            protected Billing.Result doInBackground(Void... params) {
                ArrayList<String> skus = new ArrayList<String>();
                for (Product2 p : AppSettings.current().getBaseProducts()) {
                    skus.add(p.id);
                }
                for (Product2 p : AppSettings.current().getCatalogProducts()) {
                    skus.add(p.id);
                }
                for (Product2 p : AppSettings.current().getExtraProducts()) {
                    skus.add(p.id);
                }
                synchronized (this) {
                    // Short delay before querying.
                    try {
                        // cancel(true) interrupts this wait and the exception is swallowed, so the
                        // query still runs. A cancelled AsyncTask skips onPostExecute, so onResult
                        // never sees that result.
                        wait(345);
                    } catch (InterruptedException e) {}
                }
                return new Billing(wrapper).queryOwned(skus);
            }

            @Override
            protected void onPostExecute(Billing.Result result) {
                onResult(result);
            }
        };
        Utils.executeParallel(task, new Void[0]);
    }

    @Override
    protected void cancelTask() {
        // Requires execute to have run first, since task is set there; CheckManager.start always
        // calls execute right after construction.
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }
}
