package com.torvibex.container.account;

import com.torvibex.container.catalog.Product2;

import java.util.List;

/**
 * Hears about the products an account grants and about the account's state.
 */
public interface ProductChangeListener {
    /** added: products the account now grants; removed: products it no longer grants. */
    void onItemsChanged(List<Product2> added, List<Product2> removed);

    /** Returns whether the listener handled the sign-in. */
    boolean onLoggedIn();

    /** Returns whether the listener handled the sign-out. */
    boolean onLoggedOut();

    /** The stored account was refused by its server. */
    void onInaccessible();
}
