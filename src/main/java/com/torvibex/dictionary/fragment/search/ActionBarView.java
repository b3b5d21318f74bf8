/*
 * Contract for the search bar hosted in the action bar. PlaceholderActionBar implements it with
 * no-ops, and the SearchBar built by WebSearchBarFactory stands in for it. VisibilityListener
 * reports whether the search field is shown, and TitleProvider supplies a title for a Context.
 */
package com.torvibex.dictionary.fragment.search;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.evrivo.widget.SimpleEditText;

public interface ActionBarView {

    void refresh();

    void onConfigurationChanged(final Configuration newConfig);

    void setSearchVisible(final boolean visible);

    void setSearchEnabled(final boolean visible);

    boolean isSearchActive();

    SimpleEditText getEditText();

    void setTabsVisible(final boolean visible);

    View getView();

    void setBackVisible(final boolean enable);

    void setHistoryVisible(final boolean enable);

    interface VisibilityListener {
        void onVisibilityChanged(boolean isShown);
    }

    interface TitleProvider {
        String getTitle(Context ctx);
    }
}
