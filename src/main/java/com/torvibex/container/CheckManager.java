/*
 * Runs one owned-purchase check at a time and tells registered listeners when it has stored new
 * prices. start cancels any running task, then creates and executes a VendingCheckTask held in
 * current. When that task reports back, onResult clears current only if it is still the same task.
 * It saves prices and notifies listeners only for an uncancelled, error-free result that has at
 * least one owned item.
 */
package com.torvibex.container;

import android.content.ContextWrapper;

import com.torvibex.vending.Billing;

import java.util.HashSet;

public class CheckManager {

    public interface CheckListener {
        void onChanged();
    }

    abstract static class CheckTask {
        final ContextWrapper wrapper;

        boolean cancelled;

        CheckTask(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }

        protected abstract void execute();

        protected abstract void cancelTask();

        /**
         * Clears current before notifying, so a listener that calls isRunning sees false. An older
         * task that finishes after a newer start leaves the newer task in place.
         */
        final void onResult(Billing.Result result) {
            CheckManager.getInstance().clearIfCurrent(this);
            if (!cancelled && result.error == null && !result.owned.isEmpty()) {
                LicenseType.savePrices(wrapper, result.owned);
                CheckManager.getInstance().notifyListeners();
            }
        }
    }

    private static CheckManager instance;

    public static CheckManager getInstance() {
        if (instance == null) {
            instance = new CheckManager();
        }
        return instance;
    }

    private CheckTask current;

    /**
     * A set, so adding the same listener twice registers it once; the order in which listeners are
     * called is unspecified.
     */
    private final HashSet<CheckListener> listeners = new HashSet<>(2);

    private CheckManager() {}

    private void clearIfCurrent(CheckTask task) {
        if (current == task) {
            current = null;
        }
    }

    private void notifyListeners() {
        for (CheckListener l : listeners) {
            l.onChanged();
        }
    }

    public void start(ContextWrapper wrapper) {
        cancel();
        current = new VendingCheckTask(wrapper);
        current.execute();
    }

    public void cancel() {
        if (current != null) {
            // Marking the task cancelled stops onResult from saving prices even if its result
            // still arrives.
            current.cancelled = true;
            current.cancelTask();
            current = null;
        }
    }

    public boolean isRunning() {
        return current != null;
    }

    public void addListener(CheckListener l) {
        listeners.add(l);
    }

    public void removeListener(CheckListener l) {
        listeners.remove(l);
    }
}
