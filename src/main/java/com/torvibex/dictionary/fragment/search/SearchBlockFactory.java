/*
 * Chooses the search bar class by platform level and wires its active view: ModernSearchBlock on
 * API 16 or higher, LegacySearchBlock below that, both built from the same arguments.
 */
package com.torvibex.dictionary.fragment.search;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;

class SearchBlockFactory {
  public static SearchBar create(ActionBarActivity activity, ImageView searchIcon,
                                 ViewGroup searchBar,
                                 WebView webView, ActionBarView.VisibilityListener listener,
                                 ActionBarView.TitleProvider titleProvider) {
    final SearchBar block;
    if (Build.VERSION.SDK_INT >= 16) {
      block = new ModernSearchBlock(activity, searchIcon, searchBar, webView, listener, titleProvider);
    } else {
      block = new LegacySearchBlock(activity, searchIcon, searchBar, webView, listener, titleProvider);
    }
    // The active view must exist in the bar's layout. A click on it, while it is still clickable,
    // calls setBackVisible(false), the same call ToolbarManager uses to close a search panel.
    View activeSearch = block.getSearchBar().findViewById(R.id.active);
    activeSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isClickable()) {
          block.setBackVisible(false);
        }
      }
    });
    return block;
  }
}
