/*
 * Search bar built on WebKitSearchBar, which SearchBlockFactory picks on API 16 and above; like
 * the legacy block it passes false as the last flag and makes setSearchVisible a no-op.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

public class ModernSearchBlock extends WebKitSearchBar {
  public ModernSearchBlock(ActionBarActivity activity, ImageView searchImage,
                           ViewGroup searchBar,
                           WebView webView, ActionBarView.VisibilityListener listener,
                           ActionBarView.TitleProvider provider) {
    super(activity, searchImage, searchBar, webView, listener, provider, false);
  }

  @Override
  public void setSearchVisible(boolean flag) {
  }
}
