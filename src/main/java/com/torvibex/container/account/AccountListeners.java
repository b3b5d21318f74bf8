/*
 * Keeps a set of account listeners that is safe to use from several threads, and passes product,
 * log-in, log-out and inaccessible events on to each of them. The log-in, log-out and inaccessible
 * events also record an analytics action with the dictionary engine.
 */
package com.torvibex.container.account;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountListeners {

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a notification
     * loop is iterating without a ConcurrentModificationException; a listener added during a loop
     * may or may not be called.
     */
    private final Set<ProductChangeListener> listeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ProductChangeListener, Boolean>(0));

    public void addListener(ProductChangeListener listener) {
        if (listeners != null)
            listeners.add(listener);
    }

    public void notifyItemsChanged(List<Product2> purchases, List<Product2> retracted) {
        for (ProductChangeListener listener : listeners)
            listener.onItemsChanged(purchases, retracted);
    }

    /** returns whether any listener reported true */
    public boolean notifyLoggedIn() {
        boolean result = false;

        // The non-short-circuit |= makes every listener run, even after one of them has returned
        // true.
        for (ProductChangeListener listener : listeners)
            result |= listener.onLoggedIn();

        LaunchApplication.getInstance().getDictionaryEngine().trackAction("ACCOUNT_ACTION", "LOG_IN");
        return result;
    }

    public void removeListener(ProductChangeListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public boolean notifyLoggedOut() {
        boolean result = false;

        for (ProductChangeListener listener : listeners)
            result |= listener.onLoggedOut();

        LaunchApplication.getInstance().getDictionaryEngine().trackAction("ACCOUNT_ACTION", "LOG_OUT");
        return result;
    }

    public void notifyInaccessible() {
        // The action is tracked before the listeners run here, while log-in and log-out track it
        // after.
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("ACCOUNT_ACTION", "ACCOUNT_INACCESSIBLE");
        for (ProductChangeListener listener : listeners)
            listener.onInaccessible();
    }
}
