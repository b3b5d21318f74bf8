/*
 * Search bar variant that WebSearchBarFactory creates on Jelly Bean and later. It keeps
 * WebKitSearchBar's behaviour and replaces only setSearchVisible, delegating to
 * WebSearchBarFactory.applyLayout, which re-sets the action bar custom view.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

public class ModernSearchBar extends WebKitSearchBar {

    ModernSearchBar(ActionBarActivity activity,
               ImageView searchButton,
               ViewGroup container,
               WebView webView,
               ActionBarView.VisibilityListener listener,
               ActionBarView.TitleProvider titleProvider,
               boolean isTwoPane) {
        super(activity, searchButton, container, webView, listener, titleProvider, isTwoPane);
    }

    @Override
    public void setSearchVisible(final boolean visible) {
        WebSearchBarFactory.applyLayout(this, visible);
    }
}
