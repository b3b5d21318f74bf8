/*
 * Runs find-in-page asynchronously: refresh registers this object as the WebView's find listener
 * and starts findAllAsync, and only onFindResultReceived sets the count and position. Prev and
 * next stay disabled while a search or step is pending and are re-enabled through updateCounter
 * when counting is done.
 */
package com.torvibex.dictionary.fragment.search;

import android.annotation.TargetApi;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;

@TargetApi(16)
public abstract class WebKitSearchBar extends SearchBar implements WebView.FindListener {
	
	WebKitSearchBar(final ActionBarActivity activity, ImageView toggleButton, ViewGroup container, WebView webView,
			VisibilityListener toggleListener, TitleProvider searchEvents, boolean refreshOnClose) {
		super(activity, toggleButton, container, webView, toggleListener, searchEvents, refreshOnClose);
	}

	@Override
	public void refresh() {
		webView.setFindListener(this);
		active = true;
		webView.clearMatches();
		String query = getEditText().getText().toString();
		if (query.length() > 0) {
			setNavEnabled(false);
			webView.findAllAsync(query);
		} else {
			// No search starts for empty text; the counter is hidden anyway because the field is
			// empty.
			matchCount = 0;
			updateCounter();
		}
	}
	
	@Override
	public void setSearchEnabled(boolean forward) {
		if (!active) {
			refresh();
		} else if (matchCount > 0) {
			setNavEnabled(false);
			webView.findNext(forward);
		}
	}
	
	@Override
	public void setBackVisible(boolean visible) {
		super.setBackVisible(visible);
		if (!visible) {
			// Closing detaches the listener, so results no longer reach this bar.
			webView.setFindListener(null);
		}
	}
	
	@Override
	public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
		if (isDoneCounting) {
			matchCount = numberOfMatches;
			// activeMatchOrdinal is 0-based, so ordinal 2 of 5 shows as 3/5; with no matches the
			// position is 0.
			currentMatch = matchCount > 0 ? activeMatchOrdinal + 1 : 0;
			updateCounter();
		}
	}	
}
