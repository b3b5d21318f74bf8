/*
 * Builds the support action bar's custom view for search screens and keeps it in place. The
 * constructor first picks layout params from the brand's icon kind and the activity type. It then
 * creates the history bar, the search bar and the language switcher and packs them into one
 * horizontal LinearLayout, ordered switcher, search, history. attachContainer sets that container
 * as the custom view, and the search bar's visibility listener re-sets it with wider or default
 * params as search is shown or hidden. The static install method instead makes a language switcher
 * the only custom view.
 */
package com.torvibex.dictionary.fragment.search;

import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.ArticleActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.TranslationActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.DictionaryManager2;

public class ActionBarController {

    private final ActionBarActivity activity;

    private final LinearLayout container;

    private final ActionBarView searchBar;

    private final ActionBarBase historyBar;

    private final LangSwitcherBar langSwitcher;

    /**
     * Set once in applyLayoutParams: in custom-view mode the container fills the action bar;
     * otherwise it wraps its content and sits at the right.
     */
    private ActionBar.LayoutParams actionBarParams;

    /**
     * Params for the search bar inside the container; the visibility listener restores them when
     * search is hidden.
     */
    private LinearLayout.LayoutParams contentParams;

    /**
     * Params for the language switcher; this field and contentParams swap between weighted and
     * wrapping, depending on custom-view mode.
     */
    private LinearLayout.LayoutParams sideParams;

    /**
     * Params for the history bar, which wraps its content in both modes.
     */
    private LinearLayout.LayoutParams fillParams;

    ActionBarController(ActionBarHost host,
                        ActionBarBase.NavListener navListener,
                        ActionBarView.TitleProvider titleProvider,
                        View.OnClickListener langSwitcherListener) {
        this.activity = host.getHostActivity();
        // Runs first because buildContainer, called last, adds every view with the params set
        // here.
        applyLayoutParams(activity);
        historyBar = new HistoryActionBar(activity, navListener);
        searchBar = createSearchBar(host, titleProvider);
        langSwitcher = new LangSwitcherBar(activity, langSwitcherListener, host.getEngine());
        container = buildContainer();
    }

    /**
     * Creates a new language switcher and sets it as the action bar's only custom view, clearing
     * the current one first. Without an action bar, the switcher is still created and returned but
     * is not placed anywhere.
     */
    public static LangSwitcherBar install(ActionBarActivity activity,
                                          View.OnClickListener langSwitcherListener,
                                          DictionaryManager2 engine) {
        LangSwitcherBar langSwitcher = new LangSwitcherBar(activity, langSwitcherListener, engine);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams layoutParams = LayoutParamsFactory.endActionBar();
            // Custom-view mode stretches the switcher across the whole bar; otherwise it wraps its
            // content at the right.
            if (isCustomViewMode(activity)) {
                layoutParams = LayoutParamsFactory.fillActionBar();
            }
            actionBar.setCustomView(langSwitcher.getView(), layoutParams);
        }
        return langSwitcher;
    }

    /**
     * When search is shown, the history bar and switcher go GONE and the search view takes all the
     * remaining width by weight. The container is then re-set full width in two-pane mode, or 365
     * dp wide at the right otherwise. When search is hidden, the search view gets contentParams
     * back and the container gets actionBarParams.
     */
    private ActionBarView.VisibilityListener createVisibilityListener(final ActionBarActivity activity,
                                                                   final boolean isTwoPane) {
        return new ActionBarView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(final boolean isShown) {
                historyBar.getView().setVisibility(isShown ? View.GONE : View.VISIBLE);
                langSwitcher.getView().setVisibility(isShown ? View.GONE : View.VISIBLE);
                if (isShown) {
                    getSearchBar().getView().setLayoutParams(LayoutParamsFactory.weightLinear());
                    if (isTwoPane) {
                        addToActionBar(activity, container, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
                    } else {
                        // 365 dp is converted to pixels with the display metrics, and the int cast
                        // truncates; at density 2.0 this gives 730 px.
                        addToActionBar(activity, container, new ActionBar.LayoutParams(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 365, activity.getResources().getDisplayMetrics())), ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
                    }
                } else {
                    getSearchBar().getView().setLayoutParams(contentParams);
                    addToActionBar(activity, container, actionBarParams);
                }

                // Only for translation and share screens in two-pane mode: the icon becomes a
                // transparent drawable while search is shown, and the activity restores its own
                // background when search is hidden.
                if (isTwoPane) {
                    if (activity instanceof TranslationActivity || activity instanceof ShareActivity) {
                        if (isShown) {
                            activity.getSupportActionBar().setIcon(R.drawable.transparent);
                        } else {
                            if (activity instanceof TranslationActivity) {
                                ((TranslationActivity) activity).restoreActionBarBackground();
                            } else if (activity instanceof ShareActivity) {
                                ((ShareActivity) activity).restoreActionBarBackground();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * A phone outside search mode gets a no-op placeholder. Every other case gets a web search
     * bar, two-pane only for a tablet in search mode; a tablet outside search mode gets a web bar
     * with isTwoPane false.
     */
    private ActionBarView createSearchBar(ActionBarHost host, ActionBarView.TitleProvider titleProvider) {
        boolean isTwoPane = DeviceUtils.isTablet() && host.isSearchMode();
        if (!DeviceUtils.isTablet() && !host.isSearchMode()) {
            return new PlaceholderActionBar();
        }
        return WebSearchBarFactory.create(activity, host.getWebView(), createVisibilityListener(activity,isTwoPane), titleProvider, isTwoPane);
    }

    private void applyLayoutParams(ActionBarActivity activity) {
        if (isCustomViewMode(activity)) {
            actionBarParams = LayoutParamsFactory.fillActionBar();
            contentParams = LayoutParamsFactory.wrapLinear();
            sideParams = LayoutParamsFactory.weightLinear();
        } else {
            actionBarParams = LayoutParamsFactory.endActionBar();
            contentParams = LayoutParamsFactory.weightLinear();
            sideParams = LayoutParamsFactory.wrapLinear();
        }
        fillParams = LayoutParamsFactory.wrapLinear();
    }

    /**
     * Does nothing when the activity or its support action bar is missing, so callers need no
     * check of their own.
     */
    private void addToActionBar(ActionBarActivity activity, LinearLayout container, ActionBar.LayoutParams params) {
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setCustomView(container, params);
        }
    }

    /**
     * True only when the brand's icon provider reports AB_CUSTOM_VIEW and the activity is none of
     * the excluded screens. TranslationActivity is excluded by exact class, so a subclass of it
     * still counts as custom-view mode; the other three are excluded by instanceof, subclasses
     * included.
     */
    private static boolean isCustomViewMode(ActionBarActivity activity) {
        return BrandSpecs.getInstance().createIconProvider().getKind().equals(FlagSwitchFactory.DrawableKind.AB_CUSTOM_VIEW)
                && !activity.getClass().equals(TranslationActivity.class)
                && !(activity instanceof FavoritesActivity)
                && !(activity instanceof HistoryActivity)
                && !(activity instanceof ArticleActivity);
    }

    /**
     * The order of the addView calls sets the left-to-right order of the three bars.
     */
    private LinearLayout buildContainer() {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(getLangSwitcher().getView(), sideParams);
        linearLayout.addView(getSearchBar().getView(), contentParams);
        linearLayout.addView(historyBar.getView(), fillParams);
        return linearLayout;
    }

    /**
     * Adds the container only while it has no parent, so later calls leave an attached container
     * as it is.
     */
    void attachContainer() {
        if (container.getParent() == null) {
            addToActionBar(activity, container, actionBarParams);
        }
    }

    /**
     * Changes only the history bar's visibility; the search bar and switcher are untouched.
     */
    void setSearchVisibility(int visibility) {
        historyBar.getView().setVisibility(visibility);
    }

    /**
     * Passes the flag to the search bar's setTabsVisible and removes or restores the clickability
     * of the history bar's back and forward buttons.
     */
    public void setBlocked(boolean blocked) {
        getSearchBar().setTabsVisible(blocked);
        historyBar.setNavBlocked(blocked);
    }

    void setNavigationEnabled(boolean back, boolean forward) {
        historyBar.updateNavVisibility(back, forward);
    }

    ActionBarView getSearchBar() {
        return searchBar;
    }

    public LangSwitcherBar getLangSwitcher() {
        return langSwitcher;
    }

    /**
     * Each method returns a new params object, so no two views share one instance. weightLinear
     * uses zero width with weight 1, which makes a view take whatever width its siblings leave.
     */
    private static class LayoutParamsFactory {
        private static ActionBar.LayoutParams fillActionBar() {
            return new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        }

        private static ActionBar.LayoutParams endActionBar() {
            return new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        }

        private static LinearLayout.LayoutParams wrapLinear() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        private static LinearLayout.LayoutParams weightLinear() {
            return new LinearLayout.LayoutParams(
                    0,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    1f
            );
        }
    }
}
