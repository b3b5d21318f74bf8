/*
 * Drives a find-in-page bar over a WebView: a toggle button that opens it, an input field, prev,
 * next and close buttons and a match counter. Subclasses supply refresh and setSearchEnabled; this
 * class calls refresh on every text change and on the Go key, and setSearchEnabled from prev and
 * next. The package fields matchCount, currentMatch and active are shared with subclasses, which
 * set them and then call updateCounter to redraw the counter, hint and nav buttons. setBackVisible
 * swaps the toggle button and the bar, and on close clears highlights and resets those fields.
 */
package com.torvibex.dictionary.fragment.search;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.SimpleEditText;

import java.lang.reflect.Method;

public abstract class SearchBar implements ActionBarView {
	
	private final ActionBarActivity activity;
	private final View container;
	private final View searchBar;
	final WebView webView;
	private final VisibilityListener toggleListener;
	private final TitleProvider searchEvents;
	private final SimpleEditText inputField;
	private final ImageView toggleButton;
	private final boolean refreshOnClose;
	
	private final View nextButton;
	private final View prevButton;
	private final TextView counter;
	private final View closeButton;
	
	/**
	 * View that had focus when the bar last opened; focus is handed back to it on close.
	 */
	private View focusBeforeSearch;
	
	int matchCount;
	/**
	 * 1-based index of the highlighted match out of matchCount, or 0 when there is none.
	 */
	int currentMatch;
	
	/**
	 * Set by a subclass refresh once a search has run and cleared on close, so the first prev or
	 * next after reopening searches afresh instead of stepping.
	 */
	boolean active;
	/**
	 * Ensures the reflective setFindIsUp call is tried at most once per instance.
	 */
	private boolean findIsUpInvoked;
	
	SearchBar(final ActionBarActivity activity, ImageView toggleButton, ViewGroup container, WebView webView,
			VisibilityListener toggleListener, TitleProvider searchEvents, boolean refreshOnClose) {
		this.activity = activity;
		this.container = container;
		this.webView = webView;
		this.toggleListener = toggleListener;
		this.searchEvents = searchEvents;
		this.refreshOnClose = refreshOnClose;
		
		//toggle button
		this.toggleButton = toggleButton;
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// This isClickable check, repeated on every button, honours setTabsVisible, which
				// turns clickability off while tabs are shown.
				if (v.isClickable()) {
					getActivity().onSearchRequested();
					setBackVisible(true);
				}
			}
		});
		
		// If the container is itself the searchc view it is the bar; otherwise the bar is looked
		// up inside it.
		this.searchBar = container.getId() != R.id.searchc ? getView().findViewById(R.id.searchc) : container;
		this.inputField = (SimpleEditText) getSearchBar().findViewById(R.id.input);
		
		inputField.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {
				// Every edit reruns the search, so the counter follows the text as it is typed.
				refresh();
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		
		getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled;
				// Only the Go action is consumed; with empty text it is still consumed but starts
				// no search.
				if (actionId != EditorInfo.IME_ACTION_GO) {
					handled = false;
				} else {
					handled = true;
					if (getEditText().getText().length() > 0) {
						DeviceUtils.hideKeyboard(getEditText());
						refresh();
					}
				}
				return handled;
			}
		});

		getEditText().setListener(new SimpleEditText.Listener() {
			@Override
			public void onChanged(int startLeft, int startRight, int endLeft, int endRight) {
				// The hint is refitted each time the field reports a change, because the room for
				// it depends on the field's width.
				updateHint();
			}
		});
		
		FontProvider.FontFace font = BrandSpecs.getInstance().getFontSettings(false, false);
		// The brand font is applied only when one is defined, loaded from the fonts folder of the
		// app assets.
		if (font != null) {
			FontProvider.TypefaceSetter.setTypeface(getEditText(), FontLoader.loadTypeface(activity.getAssets(), "fonts/" + font.fileName));
		}
		
		// The counter is looked up in the whole container, while the buttons below are looked up
		// inside the bar.
		counter = (TextView) getView().findViewById(R.id.counter);
		
		prevButton = getSearchBar().findViewById(R.id.prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isClickable()) {
					setSearchEnabled(false);
					DeviceUtils.hideKeyboard(getEditText());
				}
			}
		});
		
		nextButton = getSearchBar().findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isClickable()) {
					setSearchEnabled(true);
					DeviceUtils.hideKeyboard(getEditText());
				}
			}
		});
		
		closeButton = getSearchBar().findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isClickable()) {
					setBackVisible(false);
				}
			}
		});
	}
	
	private void updateLayoutForOrientation(View searchBar, Configuration config) {
		// Tablets only: in landscape the bar gets a fixed maximum width with weight 1, in portrait
		// it fills the parent with weight 0.
		if (DeviceUtils.isTablet()) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchBar.getLayoutParams();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams.width = (int) getActivity().getResources().getDimension(R.dimen.max_search_width);
				layoutParams.weight = 1;
			} else {
				layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				layoutParams.weight = 0;
			}
			searchBar.setLayoutParams(layoutParams);
		}
	}
	
	private boolean textOverflows(String text) {
		// Before the field is laid out its width is 0, so the effective width is zero or negative
		// and any hint is cut down to empty.
		int effectiveWidth = getEditText().getWidth() - getEditText().getPaddingLeft() - getEditText().getPaddingRight();
		double textWidth = Math.ceil(getEditText().getPaint().measureText(text));
		return textWidth > effectiveWidth;
	}
	
	// Shortens the hint until it fits into the input field
	private void updateHint() {
		String hint = searchEvents.getTitle(getActivity());
		// Drops one trailing character per pass; the length check ends the loop at the empty
		// string even when nothing fits.
		while (textOverflows(hint) && hint.length() > 0) {
			hint = hint.substring(0, hint.length() - 1);
		}
		getEditText().setHint(hint);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateLayoutForOrientation(getSearchBar(), newConfig);
	}
	
	@Override
	public boolean isSearchActive() {
		// Visibility of the bar, not the active flag, decides whether search counts as open.
		return getSearchBar().getVisibility() == View.VISIBLE;
	}
	
	@Override
	public SimpleEditText getEditText() {
		return inputField;
	}

	@Override
	public void setTabsVisible(boolean tabsVisible) {
		getToggleButton().setClickable(!tabsVisible);
		getEditText().setClickable(!tabsVisible);
		prevButton.setClickable(!tabsVisible);
		nextButton.setClickable(!tabsVisible);
		closeButton.setClickable(!tabsVisible);
	}
	
	@Override
	public View getView() {
		return container;
	}

	@Override
	public void setBackVisible(boolean visible) {
		// Acts only when the container is attached, the bar and toggle are not both hidden (as
		// setHistoryVisible leaves them), and the request changes state: opening an already
		// visible bar or closing while the toggle shows does nothing.
		if (getView().getParent() != null &&
				!(getSearchBar().getVisibility() == View.GONE && getToggleButton().getVisibility() == View.GONE)
			&& !(visible && getSearchBar().getVisibility() == View.VISIBLE)
			&& !(!visible && getToggleButton().getVisibility()== View.VISIBLE)) {
			getToggleButton().setVisibility(visible ? View.GONE : View.VISIBLE);
			getSearchBar().setVisibility(visible ? View.VISIBLE : View.GONE);
			updateLayoutForOrientation(getSearchBar(), getActivity().getResources().getConfiguration());
			
			if (visible == false) {
				DeviceUtils.hideKeyboard(getEditText());
			}
			
			// A listener, when given, receives the change; otherwise setSearchVisible is called
			// with it.
			if (toggleListener != null) {
				toggleListener.onVisibilityChanged(visible);
			} else {
				setSearchVisible(visible);
			}
			
			if (visible) {
				if (!findIsUpInvoked) {
					findIsUpInvoked  = true;
					try {
						// Looks up the declared setFindIsUp method by reflection and forces access
						// to it; any failure, such as the method not existing, is ignored and the
						// bar still opens.
						Method m = WebView.class.getDeclaredMethod("setFindIsUp", boolean.class);
						m.setAccessible(true);
						m.invoke(webView, true);
					} catch (Throwable t) {
						//ignore
					}
				}
				updateCounter();
				getEditText().setSelection(getEditText().getText().length());
				// Moving the cursor to the end and then selecting all leaves the previous query
				// selected, so new typing replaces it.
				getEditText().setSelection(0, getEditText().getText().length());
				// Read before showKeyboard is called, so close can restore the earlier focus.
				focusBeforeSearch = getActivity().getCurrentFocus();
				DeviceUtils.showKeyboard(getEditText());
			} else {
				webView.clearMatches();
				if (focusBeforeSearch != null) {
					focusBeforeSearch.requestFocus();
				}
				// Resetting these makes the next prev or next after reopening run refresh rather
				// than step.
				matchCount = currentMatch = 0;
				active = false;
			}
			
			// The activity refreshes after every real open or close, but only when this bar was
			// built with refreshOnClose.
			if (isRefreshOnClose()) {
				getActivity().refreshUi();
			}
		}
	}
	
	public void updateCounter() {
		// Shows "current/total", such as "2/5", only after a search has run and the field holds
		// text; prev and next stay disabled while the field is empty.
		if (active && getEditText().getText().length() > 0) {
			counter.setText(String.format("%d/%d", currentMatch, matchCount));
			counter.setVisibility(View.VISIBLE);
		} else {
			counter.setVisibility(View.GONE);
		}
		updateHint();
		setNavEnabled(getEditText().getText().length() > 0);
	}
	
	@Override
	public void setHistoryVisible(boolean historyVisible) {
		// History hides both the toggle and the bar; leaving history restores only the toggle, and
		// only when both are hidden, so a bar left open is not disturbed.
		if (historyVisible) {
			getToggleButton().setVisibility(View.GONE);
			getSearchBar().setVisibility(View.GONE);
		} else if (getToggleButton().getVisibility() == View.GONE
				&& getSearchBar().getVisibility() == View.GONE) {
			getToggleButton().setVisibility(View.VISIBLE);
		}
	}
	
	void clearInput() {
		getEditText().setText("");
	}
	
	void setNavEnabled(boolean enabled) {
		prevButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
	}

	public ImageView getToggleButton() {
		return toggleButton;
	}
	
	View getSearchBar() {
		return searchBar;
	}

	ActionBarActivity getActivity() {
		return activity;
	}
	
	boolean isRefreshOnClose() {
		return refreshOnClose;
	}
}
