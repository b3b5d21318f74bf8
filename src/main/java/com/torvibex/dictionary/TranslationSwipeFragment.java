/*
 * Shows dictionary articles in a two-page switcher, where a swipe loads the neighbouring word and
 * a pinch changes the font size. The switcher keeps a current and a next page; the onPageShown
 * callback rebinds the inherited view fields, the web view, the toolbar and the zoom controls to
 * whichever page is shown, so these fields always point at the visible page. PageSwipeListener
 * picks the neighbour word, prepares the incoming page with restoreDictionary, slides, and then
 * loads the article. FontZoomListener turns pinch scale into a stored font size and moves the seek
 * bar to match, and the panel from createPanel rebuilds the search state that later link items
 * receive.
 */
package com.torvibex.dictionary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.LayoutMode;
import com.torvibex.container.SettingsFontActivity;
import com.torvibex.container.SettingsFontFragment;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.Utils;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.container.layout.DemoLimits;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.fragment.search.TabletToolbar;
import com.torvibex.dictionary.fragment.search.ToolbarManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchState;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.FavoritesAdapter;
import com.evrivo.translation.ArticleView;
import com.evrivo.translation.SwipeArticlePanel;
import com.evrivo.translation.TranslationCallback;
import com.evrivo.translation.HtmlBuilder.LinkModel;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TranslationSwipeFragment extends TranslationFragment 
{
	/**
	 * Owns both pages; it is created in onCreateView, so the constructor's toolbar override and
	 * the swipe checks only work after the view exists.
	 */
	private TranslationSwitcher fragmentSwitcher; 

	private View demoDivider;
	private View swipeView;

	private LinearLayout zoomSeekbarLayout;
	private SeekBar fontSeekBar;

	/**
	 * Search state given to items built from links; onLinkOpened replaces it with a copy of the
	 * current word's state.
	 */
	private SearchState searchState = new SearchState();

    private final SwitcherLayout.PinchToZoomListener pinchListener = new FontZoomListener();


    public TranslationSwipeFragment() {
		// The tablet toolbar factory ignores its arguments and returns the controller of the page
		// shown at the time of the call.
		this.actionsHelper = new ToolbarManager(this) {
            @Override
            public TabletToolbar createTabletToolbar(
                    View root,
                    WebView webview,
                    View.OnClickListener clickListener) {
                return fragmentSwitcher.getCurrentPage().getController();
            }
        };
	}

    /**
     * Stops matching the font to the system setting, so a pinch-chosen size stays in effect.
     */
    private void disableMatchFont(SharedPreferences prefs) {
        prefs.edit().putBoolean("key_match_font", false).apply();
    }

    private void enablePinchZoom(SwitcherLayout layout) {
        if (BrandSpecs.getInstance().isPinchZoomEnabled()) {
            layout.setPinchToZoomListener(pinchListener);
        }
    }

    /**
	 *  Returns true if a swipe to the neighbouring article is allowed now
	 */

	private boolean registerItemChangeReceiver() {
		// A swipe is refused when any one of the five checks fails; popupView must already be
		// bound by bindLayoutViews, or this throws.
		return isArticleShown() && (popupView.getVisibility() != View.VISIBLE) && !fragmentSwitcher.isAnimating()
                && BrandSpecs.getInstance().isSwipeEnabled()
                && BrandSpecs.getInstance().canSwipe(getTranslation().getCurrentWord());
	}

	private void unregisterItemChangeReceiver() {
		if (fontSeekBar != null) {
			// Moves the seek bar to the position of the stored font size, so it shows the size the
			// user now has.
			fontSeekBar.setProgress(handleMenuAction(AppPreferences.getFontSize()));
		}
	}

    /**
     * Binds some fields from the current layout
     */
    private void bindLayoutViews(SwitcherLayout layout) {
        loadingView = layout.findViewById(R.id.loading);
        popupView = layout.findViewById(R.id.popup);
        demoView = layout.findViewById(R.id.demo);
        demoDivider = layout.findViewById(R.id.demo_divider);
        promoView = layout.findViewById(R.id.promo);
    }
	
	private Pair<WordItem, WordItem> showItemInDictionary(WordItem item) {
        Pair<WordItem, WordItem> relatedWords = null;
		try {
			List<String> openedItemChain = item.getSearchState().getItemChain();
			// Any exception, including a null search state or item chain, is swallowed and gives
			// null, which makes the caller fall back to plain dictionary neighbours.
			relatedWords = FavoritesAdapter.findNeighbors(getEngine().getDefaultDictionary(), getTranslationModel(), openedItemChain, item);
		} catch (Exception e) {
		}
        return relatedWords;
	}
	
	private void setupZoomSeekBar(View view) {
		zoomSeekbarLayout = (LinearLayout)view.findViewById(R.id.zoom_seekbar_layout);
		fontSeekBar = (SeekBar)view.findViewById(R.id.article_fonts_seekbar);
		if (fontSeekBar != null) {
			fontSeekBar.setMax(SettingsFontFragment.seekSteps);
			// The touch listener consumes every touch, so the user can't drag the bar; it only
			// shows the position set through unregisterItemChangeReceiver.
			fontSeekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
		}
	}
	
	private void restoreDictionary(WordItem previousItem) {
        // Locked demo articles get the demo block instead of an article on the incoming page.
        boolean demoArticle = LaunchApplication.isDemoMode()
                && DemoLimits.Articles.isLocked(WordRef.fromWordItem(previousItem), getEngine().getDefaultDictionary());

        final TranslationSwitcher.PageHolder pageHolder = fragmentSwitcher.getNextPage();
        if (demoArticle) {
            if (!isSearchMode()) {
                // GONE removes the controller from the layout while the locked demo block shows;
                // the other branch uses INVISIBLE, which keeps its space.
                pageHolder.getController().root.setVisibility(View.GONE);
            }
            pageHolder.getLayout().findViewById(R.id.demo_divider).setVisibility(
                    BrandSpecs.getInstance().getThemeSelector() == null ? View.VISIBLE : View.GONE);
            pageHolder.getLayout().findViewById(R.id.demo).setVisibility(View.VISIBLE);
        } else {
            if (!isSearchMode()) {
                pageHolder.getController().root.setVisibility(View.INVISIBLE);
            }
            pageHolder.getLayout().findViewById(R.id.demo_divider).setVisibility(View.GONE);
            pageHolder.getLayout().findViewById(R.id.demo).setVisibility(View.GONE);
        }
	}
	
	private int handleMenuAction(int currentFontSize ){
		// Maps a font size linearly onto 0..seekSteps. For example, with min 10, max 30 and 20
		// steps, size 20 gives 0.5 × 20 = 10. Sizes outside the range give positions outside
		// 0..seekSteps, since nothing clamps them here.
		double actualProgress = (double)(currentFontSize - SettingsFontFragment.minFontSize)/(double)(SettingsFontFragment.maxFontSize - SettingsFontFragment.minFontSize);
		return (int)Math.round(actualProgress*SettingsFontFragment.seekSteps);
	}

	private void applyFontSize(int nextFontSize) {
        SharedPreferences prefs = AppPreferences.getPreferences(getContext());
        // The preference is written before the in-memory size is updated and before fonts are
        // refreshed, so anything that reads the preferences during the refresh sees the new value.
        prefs.edit().putInt("font_size", nextFontSize).apply();
        disableMatchFont(prefs);
        AppPreferences.setFontSize(nextFontSize);
        // Fonts of the session are refreshed only when a session already exists; none is created
        // just for this.
        if (LaunchApplication.getInstance().hasSession())
        	LaunchApplication.getInstance().getOrCreateSession().refreshFonts(); 
        SettingsFontActivity.onFontSizeChanged();
	}

	@Override
	public void onResume() {
		// Syncs the seek bar before the inherited resume runs.
		unregisterItemChangeReceiver(); 
		super.onResume();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		swipeView = inflater.inflate(R.layout.translation_swipe_view, container, false);
        final ViewSwitcher switcher = (ViewSwitcher)swipeView.findViewById(R.id.switcher);
        
        // This switcher gets its own ToolbarManager and swipe listener, separate from
        // actionsHelper.
        fragmentSwitcher = new TranslationSwitcher(switcher, inflater, new PageSwipeListener(), new ToolbarManager(this), menuClickListener); 
        fragmentSwitcher.showNextPage();

        fragmentSwitcher.addListener(new TranslationSwitcher.SwitchListener() {
            @Override
            public void onPageShown(TranslationSwitcher.PageHolder page) {
                // Rebinds every per-page field and listener to the page just shown, because each
                // page has its own views.
                final SwitcherLayout layout = fragmentSwitcher.getCurrentPage().getLayout();
                bindLayoutViews(layout);
                webView = page.getWebView();
                if(isSearchMode()) {
                    actionsHelper.showToolbars();
                } else {
				    actionsHelper.setTabletToolbar(page.getController());
                    actionsHelper.getTabletToolbar().reset();
                }
                setupListeners();
                setupZoomSeekBar(layout);
                enablePinchZoom(layout);
            }

            @Override
            public void onSwitchFinished() {
                // After a switch, the page now off screen is reset: demo block hidden and
                // controller removed, so it starts clean for the next swipe.
                final SwitcherLayout layout = fragmentSwitcher.getNextPage().getLayout();
                layout.findViewById(R.id.demo).setVisibility(View.GONE);
                layout.findViewById(R.id.demo_divider).setVisibility(View.GONE);
                if (!isSearchMode()) {
                    fragmentSwitcher.getNextPage().getController().root.setVisibility(View.GONE);
                }
            }
        });

        // The listener is added after the first showNextPage call, so the first page's views are
        // bound here directly.
        webView = fragmentSwitcher.getCurrentPage().getWebView();
        final SwitcherLayout layout = fragmentSwitcher.getCurrentPage().getLayout();
        // Binding has to come before setDemoVisibility, since the override below dereferences
        // demoDivider.
        bindLayoutViews(layout);
        setDemoVisibility(View.GONE);
        
        if (LayoutMode.isEnabled() && LayoutMode.isEnabled(getActivity())) {
        	LayoutMode.apply(getActivity(), getWebView());
        }
        
        setupZoomSeekBar(layout);
        enablePinchZoom(layout);
        
        return swipeView;
    }
	
	@Override
	protected WordItem buildLinkItem(LinkModel.ListLink linkModel, Dictionary dictionary, LinkedList<Integer> openedItemChain) {
		WordItem newItem = super.buildLinkItem(linkModel,dictionary,openedItemChain);
		// Link items carry the search state set by the last onLinkOpened, not the state of the
		// item they came from.
		newItem.setSearchState(searchState);
		return newItem;
	}

	public TranslationSwitcher getSwitcher() {
		return fragmentSwitcher;
	}

	@Override
	protected void applyBranding() {
    	super.applyBranding();
        for (TranslationSwitcher.PageHolder page : fragmentSwitcher.getPages()) {
        	// The style flag depends on whether the host activity is StartTranslateActivity.
        	BrandSpecs.getInstance().applyLayoutStyle(page.layout, getActivity() instanceof StartTranslateActivity);
        }
        final ThemeSelector selector = BrandSpecs.getInstance().getThemeSelector();
        if(selector != null)
        	selector.applyBackground(true, swipeView.findViewById(R.id.switcher));
    }
	
	/**
	 * 
	 * Zooms font
	 *
	 */

	class FontZoomListener implements SwitcherLayout.PinchToZoomListener {

		/**
		 * Font size taken when a pinch starts; scale is measured from it, not from the last
		 * applied size.
		 */
		private int fontSize = AppPreferences.getFontSize();
		/**
		 * Scroll position as a fraction of content width and height, used to keep the same spot in
		 * view after reflow.
		 */
		private float scaleX;
		private float scaleY;
		
		/**
		 * Maps a pinch scale to a font size clamped to the allowed range
		 */
		
		private int fontSizeForScale(float scale) {
			int fontSizeStart = handleMenuAction(fontSize);
	        // Scale works as a fraction of the full seek range added to the starting position; a
	        // negative scale shrinks the font.
	        int fontSizeAdd = (int) Math.ceil(scale * SettingsFontFragment.seekSteps); 
	        
	        // Turns the seek position back into a size, rounding up. For example, with min 10, max
	        // 30 and 20 steps, size 20 and scale 0.25: start 10, add ceil(5) = 5, result ceil(1.0
	        // × 15) + 10 = 25. Scale -1 gives ceil(-10) + 10 = 0, which is clamped to 10.
	        int result = (int) Math.ceil(((double)(SettingsFontFragment.maxFontSize - SettingsFontFragment.minFontSize)/(
	        		SettingsFontFragment.seekSteps)) * (fontSizeStart + fontSizeAdd)) + SettingsFontFragment.minFontSize;
	        
	        if(result < SettingsFontFragment.minFontSize) {
	        	result = SettingsFontFragment.minFontSize;
	        }
	        else if(result > SettingsFontFragment.maxFontSize) {
	        	result = SettingsFontFragment.maxFontSize;
	        }
	        
	        return result;
		}
		
		@Override
		public void onPinchStart() {
			fontSize = AppPreferences.getFontSize();
			// Math.max guards against division by zero when the content has no width or height
			// yet.
			scaleX = (float) webView.getScrollX() / Math.max(webView.getContentWidth(), 1);
			scaleY = (float) webView.getScrollY() / Math.max(webView.getContentHeight(), 1);
			
			if(zoomSeekbarLayout != null) {
				zoomSeekbarLayout.setVisibility(View.VISIBLE);
			}

			unregisterItemChangeReceiver(); 
		}
		
		@Override
		public void onPinchZoom(float scale) {
			int nextFontSize = fontSizeForScale(scale);
			// Only real changes are applied, because applyFontSize updates the compared value;
			// repeated events at the same size do nothing.
			if (nextFontSize != AppPreferences.getFontSize()) {
				applyFontSize(nextFontSize);
				setScroll(scaleX, scaleY);
	            // Calls the inherited onResume directly, skipping this class's override, so the
	            // seek bar is synced explicitly on the next line.
	            TranslationSwipeFragment.super.onResume();
	            unregisterItemChangeReceiver(); 
			}
		}
		
		@Override
		public void onPinchEnd() {
			if(zoomSeekbarLayout != null) {
				zoomSeekbarLayout.setVisibility(View.GONE);
			}
		}
		
	}


    @Override
    protected void setDemoVisibility(int visibility) {
        super.setDemoVisibility(visibility);
        // With a theme selector the divider stays hidden whatever visibility is asked for.
        demoDivider.setVisibility(BrandSpecs.getInstance().getThemeSelector() != null ? View.GONE : visibility);
    }

    @Override
    protected ArticleView createPanel() {
        final ArticleView base = super.createPanel();
        // Wraps the inherited panel: most callbacks are passed straight to it, and only word
        // display and link opening add behaviour here.
        return new SwipeArticlePanel(
                getHostActivity(),
				getEngine(),
				fragmentSwitcher,
                false,
                new PageSwipeListener()) {


            private void openWordsFragment() {
                if(DeviceUtils.isTwoPane()) {
                    final int wordsFragmentId = ResourceHelper.getId("words_fragment_in");
                    // A non-positive id means the words fragment resource isn't present, so the
                    // refresh is skipped.
                    if(wordsFragmentId > 0) {
                        final Fragment fragment = TranslationSwipeFragment.this.getActivity().getSupportFragmentManager().findFragmentById(wordsFragmentId);
                        if(fragment instanceof WordsFragmentDictionary) {
                            ((WordsFragmentDictionary) fragment).refreshSelection();
                        }
                    }
                }
            }

            @Override
            public void onPageReset() {
                base.onPageReset();
            }

            @Override
            public void onSessionAction(int catId, String arg1) {
                base.onSessionAction(catId, arg1);
            }

            @Override
            public void onWordShown(WordItem wordItem) {
                base.onWordShown(wordItem);
				// In two-pane layouts the words list is reselected so it follows the word shown
				// after a swipe.
				openWordsFragment();
            }

            @Override
            public void onArticleOpened(WordItem item, String error, String message, TranslationCallback callback) {
                base.onArticleOpened(item, error, message, callback);
            }

            @Override
            public void onLinkOpened(String linkUrl, TranslationCallback callback) {
                base.onLinkOpened(linkUrl, callback);
                final WordItem current = getCurrentWord();
                // Copies the current word's state, or starts a fresh one when there is no word or
                // no state.
                searchState = current != null && current.getSearchState() != null ?
                        new SearchState(current.getSearchState()) : new SearchState();
                // Links from a fuzzy search are followed non-fuzzy; outside compact brands exact
                // and partial matching are also cleared.
                if (searchState.isFuzzy()) {
                    searchState.setFuzzy(false);
                    if (!BrandSpecs.getInstance().isCompact()) {
                        searchState.setExact(false);
                        searchState.setPartial(false);
                    }
                }
            }

            @Override
            public void onSwitchBlockInfo(JSONObject object) {
                base.onSwitchBlockInfo(object);
            }

            @Override
            public View getContentView() {
                return TranslationSwipeFragment.this.getView();
            }

            @Override
            public boolean isTranslationReady() {
                // Always reports ready, so callers never wait on this panel.
                return true;
            }

            @Override
            public void onMorpho() {
                base.onMorpho();
            }

            @Override
            public void onAddToFavourites() {
                base.onAddToFavourites();
            }

            @Override
            public void onDeleteFromFavourites() {
                base.onDeleteFromFavourites();
            }

            @Override
            public void onPronounce() {
                base.onPronounce();
            }
        };
    }

    /**
     * General swipe listener
     */

	public class PageSwipeListener implements SwitcherLayout.FillingListener {
		@Override
		public void onFill(boolean incomePageFocused, float Offset) {
			// Everything below runs only when a swipe is allowed; search mode still refreshes the
			// UI even when no neighbour is found.
			if (registerItemChangeReceiver()) {
				DeviceUtils.hideKeyboard(getView());
				final WordItem currentItem = getTranslation().getCurrentWord();
				WordItem nextItem = null;

                Pair<WordItem, WordItem> relatedWords;

				// The current word's search state is dereferenced, so a current word without one
				// makes this throw.
				if (currentItem.getSearchState().isFuzzy()) {
                    // Fuzzy results first try neighbours within the opened item chain, then fall
                    // back to plain dictionary neighbours.
                    relatedWords = showItemInDictionary(currentItem);
					if (relatedWords == null) {
                        relatedWords = getEngine().getDefaultDictionary().getNeighbours(currentItem);
					}
				} else {
                    relatedWords = getEngine().getDefaultDictionary().getNeighbours(currentItem);
				}
					
				if (relatedWords != null) {
					// Focus on the incoming page means forward, so it takes the second neighbour;
					// otherwise it takes the first, the previous word.
					if (incomePageFocused) {
						nextItem = relatedWords.second;
					} else {
						nextItem = relatedWords.first;
					}
				}

				if (nextItem != null) {
					// The incoming page is prepared before the slide so that the demo or article
					// state is right while it animates in.
					restoreDictionary(nextItem);
						
					fragmentSwitcher.slide(incomePageFocused, Offset);
							
					// The next item gets its own copy of the current search state, so later
					// changes don't affect the other word.
					nextItem.setSearchState(new SearchState(currentItem.getSearchState()));
					
					DictionaryManager2.WordListener wl = getEngine().getWordListener();
					// Swipes are recorded in history only when a listener exists and the brand
					// enables it.
					if (wl != null && BrandSpecs.getInstance().isSwipeHistoryEnabled()) {
						wl.onItem(nextItem);
					}
	
					Bundle args = new Bundle();
					// Only the caller's flags are carried over to the new article; other arguments
					// are not passed on.
					if (arguments.containsKey("flags")) {
						args.putBundle("flags", arguments.getBundle("flags"));
					}
					
					loadContent(Utils.createItemBundle(nextItem, args));
				}

				if (isSearchMode()) {
					getHostActivity().refreshUi();
					if (!BrandSpecs.getInstance().hasCustomTitle(getHostActivity())) {
						getHostActivity().getActionBarHelper().setTitle(LaunchApplication.getCurrentProduct().getTitle());
					}
				}
			}
		}
	}
}
