/*
 * Inflates the web search action-bar layout and places a search bar's view in the action bar when
 * its search is shown or hidden. create chooses ModernSearchBar on Jelly Bean and later and
 * LegacySearchBar before that. Both variants route setSearchVisible back to applyLayout.
 */
package com.torvibex.dictionary.fragment.search;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;

class WebSearchBarFactory {

    private static View inflateSearchBar(Activity activity) {
        return LayoutInflater.from(activity).inflate(R.layout.actionbar_in_websearch, null);
    }

    public static SearchBar create(ActionBarActivity activity,
                                       WebView webView,
                                       ActionBarView.VisibilityListener listener,
                                       ActionBarView.TitleProvider titleProvider,
                                       boolean isTwoPane) {
            ViewGroup container = (ViewGroup) inflateSearchBar(activity);
            ImageView searchButton = (ImageView) container.findViewById(R.id.search);
            // CENTER keeps the search icon at its own size, centred, with no scaling.
            searchButton.setScaleType(ImageView.ScaleType.CENTER);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new ModernSearchBar(activity, searchButton, container, webView, listener, titleProvider, isTwoPane)
                    : new LegacySearchBar(activity, searchButton, container, webView, listener, titleProvider, isTwoPane);
        }

    /**
     * When visible, a bar that refreshes on close fills the width at the right; any other bar is
     * 365 dp wide at the right, which is 547 px at density 1.5 after the int cast. When hidden,
     * the view fills the action bar.
     */
    static void applyLayout(SearchBar searchBar, boolean visible) {
        if (visible) {
            if (searchBar.isRefreshOnClose()) {
                searchBar.getActivity().getSupportActionBar().setCustomView(searchBar.getView(), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            } else {
                searchBar.getActivity().getSupportActionBar().setCustomView(searchBar.getView(), new ActionBar.LayoutParams(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 365, searchBar.getActivity().getResources().getDisplayMetrics())), ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            }
        } else {
            searchBar.getActivity().getSupportActionBar().setCustomView(searchBar.getView(), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }
}
