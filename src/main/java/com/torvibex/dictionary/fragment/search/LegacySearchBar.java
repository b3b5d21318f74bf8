/*
 * Search bar variant that WebSearchBarFactory creates on releases before Jelly Bean. It keeps
 * LegacySearchBar2's behaviour and replaces only setSearchVisible, which hands over to
 * WebSearchBarFactory.applyLayout to re-set the action bar's custom view.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

public class LegacySearchBar extends LegacySearchBar2 {

    LegacySearchBar(ActionBarActivity activity,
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
