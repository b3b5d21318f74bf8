/*
 * Runs find-in-page on the WebView synchronously: refresh clears old highlights, counts matches of
 * the typed text with findAll and marks the first one, and setSearchEnabled steps with findNext
 * while keeping the 1-based position itself, since the count is returned at once.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

public abstract class LegacySearchBar2 extends SearchBar {
	
	LegacySearchBar2(final ActionBarActivity activity, ImageView toggleButton, ViewGroup container, WebView webView,
			VisibilityListener toggleListener, TitleProvider searchEvents, boolean refreshOnClose) {
		super(activity, toggleButton, container, webView, toggleListener, searchEvents, refreshOnClose);
	}
	
	@Override
	public void refresh() {
		active = true;
		webView.clearMatches();
		String query = getEditText().getText().toString();
		matchCount = query.length() == 0 ? 0 : webView.findAll(query);
		currentMatch = matchCount > 0 ? 1 : 0;
		updateCounter();
	}
	
	@Override
	public void setSearchEnabled(boolean forward) {
		if (!active) {
			refresh();
		} else if (matchCount > 0) {
			webView.findNext(forward);
			// The position wraps at both ends: next on 3/3 gives 4, which resets to 1; previous on
			// 1/3 gives 0, which becomes 3.
			currentMatch += forward ? 1 : -1;
			if (currentMatch > matchCount) {
				currentMatch = 1;
			}
			if (currentMatch == 0) {
				currentMatch = matchCount;
			}
		}
		updateCounter();
	}

}
