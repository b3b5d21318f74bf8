/*
 * Runs a one-shot product check and reports completion to the callback exactly once. Completion
 * comes from whichever happens first: the ProductRegistry reporting updated products, or a 500 ms
 * timer. The check starts only for the GOOGLE default store, when no registry check is already
 * running and the current product is missing or unlicensed. Finishing cancels the registry check,
 * removes this observer and calls the callback with null.
 */
package com.torvibex.container;

import android.accounts.Account;
import android.content.ContextWrapper;
import android.util.Pair;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.PublisherCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialCheckController implements ProductRegistry.ProductObserver
{
    /**
     * Lets finishOnce tell whether completion was already reported, since both the timer thread
     * and the registry update can reach it.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final Utils.ResultCallback callback;

    SerialCheckController(Utils.ResultCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Applies any pending serial again before finishing, so the drawer picks it up after products
     * change.
     */
    @Override public void onProductsUpdated(HashSet<Product2> added, ArrayList<Product2> removed)
    {
        applyPendingSerial();
        finishOnce();
    }

    void start(ContextWrapper context)
    {
        // The pending serial is applied only when a check actually started. When none started, the
        // timer still finishes the controller.
        if (tryStartCheck(context))
            applyPendingSerial();
        // Fires after 500 ms even if no update arrived, then stops its own thread. Its finishOnce
        // call runs on the timer thread, so the callback can be invoked off the main thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override public void run()
            {
                finishOnce();
                timer.cancel();
            }
        }, 500);
    }

    private void finishOnce()
    {
        // The lock makes the check and set of done one step, so whichever caller comes second sees
        // done and does nothing.
        synchronized (this)
        {
            if (!done.get())
            {
                done.set(true);
                ProductRegistry.getInstance().cancel();
                ProductRegistry.getInstance().removeObserver(this);
                callback.onResult(null);
            }
        }
    }

    private void applyPendingSerial()
    {
        Pair<NavDrawerController.PendingAction, String> pending = BrandSpecs.getInstance().getPendingSerial();
        if (pending != null)
            NavDrawerController.PendingAction.setPending(pending);
    }

    private boolean tryStartCheck(ContextWrapper context)
    {
        if (PublisherCatalog.Store.DEFAULT.equals(PublisherCatalog.Store.GOOGLE))
        {
            if (!ProductRegistry.getInstance().isRunning())
            {
                Product2 product = LaunchApplication.getCurrentProduct();
                if (product == null || !product.isLicensed())
                {
                    // The default is no accounts and not denied, which is used when the brand does
                    // not use accounts.
                    DeviceUtils.AccountsResult result = new DeviceUtils.AccountsResult(new Account[0], false);
                    if (BrandSpecs.getInstance().usesAccounts())
                    {
                        result = DeviceUtils.getAccounts(context);
                        // The check is skipped only when access was denied and no accounts came
                        // back; denied with some accounts still proceeds.
                        if (result.denied && result.accounts.length == 0)
                            return false;
                    }
                    // The check starts when brand feature 103 is enabled or isPlayAvailable
                    // returns true.
                    if (BrandSpecs.getInstance().isFeatureEnabled(103) || DeviceUtils.isPlayAvailable(context))
                    {
                        // The observer is registered before startCheck, so an update raised during
                        // or right after startCheck reaches this controller.
                        ProductRegistry.getInstance().addObserver(this);
                        ProductRegistry.getInstance().startCheck(context, result.accounts);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
