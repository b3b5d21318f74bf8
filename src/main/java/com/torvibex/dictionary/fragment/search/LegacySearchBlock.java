/*
 * Search bar built on LegacySearchBar2, which SearchBlockFactory picks below API 16; it passes
 * false as the final constructor flag and ignores setSearchVisible, so visibility requests have no
 * effect.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

public class LegacySearchBlock extends LegacySearchBar2 {
  public LegacySearchBlock(ActionBarActivity activity, ImageView searchIcon,
                           ViewGroup searchContainer, final WebView webView,
                           ActionBarView.VisibilityListener visibilityListener,
                           ActionBarView.TitleProvider titleProvider) {
    super(activity, searchIcon, searchContainer, webView,
        visibilityListener, titleProvider, false);
  }

  @Override
  public void setSearchVisible(boolean flag) {
  }
}
