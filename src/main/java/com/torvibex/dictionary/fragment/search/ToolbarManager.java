/*
 * Coordinates the action bar controller, the handheld bottom toolbar and the tablet toolbar of the
 * search screen. setup runs first: it stores the click listener, builds an ActionBarController
 * through showToolbars, and then creates the bottom toolbar in search mode or the tablet toolbar
 * otherwise. Later calls from the host update menu items and toolbar blocks for the current word,
 * forward configuration changes, and open, close or toggle the search panels. JSON actions are
 * routed by their context action and toolbar name, and buildActionJson writes objects with the
 * same action and toolbar keys.
 */
package com.torvibex.dictionary.fragment.search;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.fragment.toolbar.options.WordActionsController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.translation.ArticleView;
import com.evrivo.widget.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarManager {
  /**
   * Builds and updates menu items and toolbar blocks for a word; it is created once, together with
   * the host.
   */
  private final WordActionsController actionsController;
  private final ActionBarHost host;
  /**
   * Replaced on each showToolbars call and null until the first one, which is why callers check
   * it.
   */
  private ActionBarController controller;
  /**
   * Set by setMenu and read only when handleAction receives an icons_handheld action.
   */
  private Menu menu;
  /**
   * setup sets only one of these two toolbars per call, depending on host.isSearchMode().
   */
  private TabletToolbar tabletToolbar;
  private BottomToolbar bottomToolbar;
  /**
   * Stored by setup before showToolbars runs, because showToolbars hands it to the new
   * ActionBarController.
   */
  private View.OnClickListener clickListener;

  public ToolbarManager(ActionBarHost host) {
    this.host = host;
    this.actionsController = new WordActionsController(host);
  }

  /**
   * Each argument left null is omitted, so buildActionJson("clicked", null, null) yields an object
   * with only the action key. A JSONException returns null instead of a string.
   */
  public static String buildActionJson(String actionName, Boolean noActions,
                                       String toolbar) {
    String str;
    try {
      JSONObject jsonObject = new JSONObject();
      if (actionName != null) {
        jsonObject.put("action", actionName);
      }
      if (noActions != null) {
        jsonObject.put("no_actions", noActions);
      }
      if (toolbar != null) {
        jsonObject.put("toolbar", toolbar);
      }
      str = jsonObject.toString();
    } catch (JSONException jException) {
      jException.printStackTrace();
      str = null;
    }
    return str;
  }

  /**
   * Null items are ignored. On tablets the requested visibility is applied as given. On a portrait
   * handheld with the controller's search active, the item is hidden whatever was requested;
   * otherwise the request is applied.
   */
  private void setItemVisible(MenuItem item, boolean visible) {
    if (item != null) {
      boolean isCurrentOrientationPortrait = false;
      if (DeviceUtils.isTablet()) {
        item.setVisible(visible);
      } else {
        Configuration configuration =
            host.getHostActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          isCurrentOrientationPortrait = true;
        }
        if (getController() != null && getController().getSearchBar().isSearchActive() &&
            isCurrentOrientationPortrait) {
          item.setVisible(false);
        } else {
          item.setVisible(visible);
        }
      }
    }
  }


  private void setController(ActionBarController controller) {
    this.controller = controller;
  }

  /**
   * Acts only in compact mode. hiddenMode hides the whole toolbar root; otherwise the buttons are
   * hidden while the root stays visible. Outside compact mode nothing changes here, and
   * updateToolbarBlocks sets the buttons.
   */
  private void applyCompactMode(TranslationToolbar toolbar,
                                boolean hiddenMode, boolean compact) {
    if (compact)
      if (hiddenMode)
        toolbar.hide();
      else hideAllViews(toolbar);
  }

  /**
   * Hides each button and then makes the root visible, so the bar stays on screen without buttons;
   * pronounceButton is skipped when null.
   */
  private void hideAllViews(TranslationToolbar toolbar) {
    toolbar.hideButton.setVisibility(View.GONE);
    toolbar.switchButton.setVisibility(View.GONE);
    toolbar.morphoButton.setVisibility(View.GONE);
    toolbar.flashcardButton.setVisibility(View.GONE);
    if (toolbar.pronounceButton!=null) {
      toolbar.pronounceButton.setVisibility(View.GONE);
    }
    toolbar.voiceButton.setVisibility(View.GONE);
    toolbar.favoritesButton.setVisibility(View.GONE);
    toolbar.spellingButton.setVisibility(View.GONE);
    toolbar.root.setVisibility(View.VISIBLE);
  }

  /**
   * Skips the update when compact and hiddenMode are both set, the case in which applyCompactMode
   * hid the whole toolbar. Otherwise the actions controller rebuilds the blocks for the current
   * word, with showAll passed through.
   */
  private void updateToolbarBlocks(TranslationToolbar toolbar,
                                   boolean showAll, boolean hiddenMode, boolean compact) {
    if (!hiddenMode || !compact)
      this.actionsController.updateBlocks(toolbar, showAll, host.getTranslation()
          .getCurrentWord());
  }

  /**
   * History stays visible unless all of these hold: not compact, not showAll, a current word
   * exists, it has no content, and the brand does not treat it as special. For example, a
   * non-special word without content in a normal, non-flashcard view hides history.
   */
  private void updateStateButtons(boolean compact,
                                        boolean showAll) {
    ActionBarController current = this.getController();
    boolean visible = compact || showAll || host.getTranslation().getCurrentWord() ==
        null || this.hasContent(host.getTranslation().getCurrentWord())
        || BrandSpecs.getInstance().isSpecialWord(host.getTranslation()
        .getCurrentWord());
    current.getSearchBar().setHistoryVisible(visible);
  }

  /**
   * False for null items as well as for items without content.
   */
  private boolean hasContent(WordItem item) {
    boolean result;
    if (item == null || !item.hasContent()) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }

  // Builds the block states from the clicked switch icons, falling back to brand defaults
  // and stored preferences, then persists and applies them.
  private void handleIconClick(JSONObject jsonObject) {
    BrandSpecs.SwitchBlockState state =
        WordActionsController.parseSwitch(jsonObject);
    JSONArray array;

    // Nothing is saved unless both arrays are present. The loop runs over changed, so its length
    // sets how many states are written. For changed = [true, false, true] and two states, it
    // writes states[0], the stored state for index 1 and the brand default for index 2.
    if (state.states != null && state.changed != null) {
      array = new JSONArray();
      for (int j = 0; j < state.changed.length; j++) {
        array.put((state.changed[j] ? (j < state.states.length ? state.states[j] :
            BrandSpecs.getInstance().getDefaultSwitchState(j)) :
            AppPreferences.getBlockState(j)));
      }
      // The same string is saved, announced to the brand and sent to the translation, so all three
      // hold the same block states; expanded search is then collapsed.
      String arrayString = array.toString();
      AppPreferences.saveBlockStates(arrayString);
      BrandSpecs.getInstance().onBlockStatesChanged();
      host.getTranslation().switchBlocks(arrayString);
      clearExpandedState();
    }
  }

  /**
   * Does nothing until the translation has both a current word and a callback. History is then
   * visible when showAll is set, or when the word has content or is special.
   */
  private void updateTabletHideBlock(boolean showAll) {
    ArticleView translation = host.getTranslation();
    if (translation.getCurrentWord() != null &&
        translation.getTranslationCallback() != null) {
      WordItem currentWord = translation.getCurrentWord();
      getTabletToolbar().searchBlock.setHistoryVisible(
          showAll || (currentWord.hasContent()
              || BrandSpecs.getInstance().isSpecialWord(currentWord)));
    }
  }

  /**
   * Search controls are hidden in flashcard mode or while a search is active, and shown otherwise.
   */
  private void updateToolbarVisibility(boolean flashcardMode) {
    ActionBarController current = this.getController();
    int visibility = flashcardMode || this.getController().getSearchBar().isSearchActive() ? View.GONE : View.VISIBLE;
    current.setSearchVisibility(visibility);
  }


  private BottomToolbar getBottomToolbar() {
    return bottomToolbar;
  }

  private Menu getMenu() {
    return menu;
  }

  private WordActionsController getOptionsHelper() {
    return actionsController;
  }

  /**
   * Back and forward go to the translation's history and are ignored while no translation is
   * present.
   */
  private ActionBarBase.NavListener setHistoryListener() {
    return new ActionBarBase.NavListener() {
      @Override
      public void onBack() {
        if (host.getTranslation() != null) {
          host.getTranslation().goBack();
        }
      }

      @Override
      public void onForward() {
        if (host.getTranslation() != null) {
          host.getTranslation().goForward();
        }
      }
    };
  }

  private ActionBarView.TitleProvider createLabelProvider() {
    return new ActionBarView.TitleProvider() {
      // The product type is read once, when the provider is created, not on each getTitle call.
      private final boolean dictionaryMode =
          (DictionaryManager2.ProductType.current() == DictionaryManager2
              .ProductType.DICTIONARY);

      @Override
      public String getTitle(Context context) {
        WordItem currentWord;
        if (host.getTranslation() != null) {
          currentWord = host.getTranslation().getCurrentWord();
        } else {
          currentWord = null;
        }
        // The flag passed to getFindOnPageText is true only in dictionary mode with a current word
        // that is an article.
        return BrandSpecs.getInstance()
            .getFindOnPageText(context, (dictionaryMode && currentWord != null &&
                currentWord.isArticle()));
      }
    };
  }

  public ActionBarController getController() {
    return controller;
  }

  /**
   * Looks up the toolbar_tablet view inside barContainer and gives the tablet toolbar its own
   * label provider.
   */
  public TabletToolbar createTabletToolbar(View barContainer, WebView webView, View.OnClickListener clickListener) {
    return new TabletToolbar(host.getHostActivity(), barContainer.findViewById(R.id.toolbar_tablet), webView,
        clickListener, createLabelProvider());
  }

  /**
   * Forwards the new configuration to both search bars, then refreshes back and forward
   * availability from the translation.
   */
  public void onConfigurationChanged(Configuration config) {
    if (getController() != null) {
      getController().getSearchBar().onConfigurationChanged(config);
      getController().setNavigationEnabled(
          host.getTranslation().canGoBack(),
          host.getTranslation().canGoForward());
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().searchBlock.onConfigurationChanged(config);
    }
  }

  public void setMenu(Menu menu) {
    this.menu = menu;
  }

  /**
   * Orientation drives the menu: the direction item needs both landscape and support, the launch
   * item only landscape. Support requires canUseNotes and a regular flag style; the
   * non-short-circuit & evaluates canUseNotes even when the style check fails.
   */
  public void updateMenuItems(Menu menu, DictionaryManager2 engine,
                              Dictionary dictionary) {
    Resources resources = host.getHostActivity().getResources();
    FlagSwitchFactory flagSwitchFactory =
        BrandSpecs.getInstance().createIconProvider();
    boolean landscape;
    if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscape = true;
    } else {
      landscape = false;
    }
    boolean supports = WordActionsController.canUseNotes(host.getHostActivity(), dictionary, engine) &
        flagSwitchFactory.usesRegularStyle();

    MenuItem item = menu.findItem(R.id.direction);
    if (flagSwitchFactory.getKind().equals(
        FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE) && item != null) {
      item.setIcon(flagSwitchFactory.createDrawable(dictionary, resources));
    }
    menu.findItem(R.id.direction).setVisible(supports && landscape);
    menu.findItem(R.id.launch).setVisible(landscape);
    // On the bottom toolbar the launch button is always shown, and the direction button follows
    // support alone, whatever the orientation.
    if (getBottomToolbar() != null) {
      getBottomToolbar().getLaunch().setVisibility(View.VISIBLE);
      ImageView directionButton = (ImageView) getBottomToolbar().getDirection();
      if (directionButton != null) {
        if (flagSwitchFactory.getKind().equals(
            FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE)) {
          directionButton.setImageDrawable(
              flagSwitchFactory.createDrawable(dictionary, resources));
        }
        directionButton.setVisibility((supports) ? View.VISIBLE :
            View.GONE);
      }
    }
  }

  /**
   * Skipped when hiddenMode is set and there is no current word. In landscape the bottom toolbar
   * is hidden and the menu carries the actions; showAll is true in flashcard mode, or when a
   * search is active and the brand hides menu actions during search. In portrait the bottom
   * toolbar gets compact handling and a block update instead.
   */
  public void updateMenu(Menu menu, boolean flashcardMode, boolean hiddenMode, boolean compact) {
    WordItem currentWord = host.getTranslation().getCurrentWord();
    if (!hiddenMode || currentWord != null) {
      if (BrandSpecs.getInstance().isLandscape(host.getHostActivity().getResources().getConfiguration
          ())) {
        getBottomToolbar().root.setVisibility(View.GONE);
        boolean searchActive = getController() != null &&
            getController().getSearchBar().isSearchActive() &&
            BrandSpecs.getInstance().hideMenuActionsOnSearch();
        boolean showAll = flashcardMode || searchActive;
        getOptionsHelper().updateMenu(menu, showAll, currentWord);
      } else {
        this.applyCompactMode(getBottomToolbar(), hiddenMode, compact);
        updateToolbarBlocks(getBottomToolbar(),
            flashcardMode, hiddenMode, compact);
      }
      // Both branches end by updating history visibility and the visibility of the search
      // controls.
      this.updateStateButtons(compact, flashcardMode);
      this.updateToolbarVisibility(flashcardMode);
    }
  }

  /**
   * Clears any custom action bar view and builds a controller before creating the toolbar for the
   * mode. The listener is stored first because showToolbars reads it.
   */
  public void setup(View barContainer, View.OnClickListener clickListener) {
    this.clickListener = clickListener;
    host.getHostActivity().getSupportActionBar().setCustomView(null);
    showToolbars();
    if (host.isSearchMode()) {
      View actionBar =
          host.getHostActivity().findViewById(R.id.toolbar_handheld_bottom);
      // The brand's default theme, when present, colors the bottom bar before the toolbar wraps
      // it.
      if (BrandSpecs.getInstance().getDefaultTheme() != null) {
        BrandSpecs.getInstance().getDefaultTheme().
            applyBackground(actionBar);
      }
      setBottomToolbar(new BottomToolbar(host.getHostActivity(),
          actionBar, host.getWebView(), clickListener, setHistoryListener()));
      // the pane's tablet row is not shown with the bottom toolbar
      barContainer.findViewById(R.id.toolbar_tablet).setVisibility(View.GONE);
    } else {
      setTabletToolbar(createTabletToolbar(barContainer, host.getWebView(), clickListener));
    }
  }

  /**
   * Only the bottom toolbar takes the theme background; in tablet mode this does nothing.
   */
  public void applyToolbarBlock(ThemeSelector themeSelector) {
    if (getBottomToolbar() != null) {
      themeSelector.applyBackground(getBottomToolbar().root);
    }
  }

  private void setBottomToolbar(BottomToolbar toolbar) {
    this.bottomToolbar = toolbar;
  }

  /**
   * Reattaches the controller's container and syncs the back and forward buttons with the given
   * translation's history.
   */
  public void applyTranslation(ArticleView translation) {
    if (getController() != null) {
      getController().attachContainer();
      getController().setNavigationEnabled(
          translation.canGoBack(),
          translation.canGoForward());
    }
  }

  /**
   * Dispatches on context.action. icons_handheld updates the menu switches. icon_tablet updates
   * the toolbar whose getTitle matches context.toolbar, "tablet" or "bottom", and ignores other
   * names. clicked saves new block states, and any other action is dropped.
   */
  public void handleAction(JSONObject jsonObject) {
    JSONObject context = jsonObject.optJSONObject("context");
    String action = context.optString("action");
    switch (action) {
      case "icons_handheld":
        getOptionsHelper().updateSwitchMenu(getMenu(), jsonObject);
        break;
      case "icon_tablet":
        String toolbarName = context.optString("toolbar");
        if (toolbarName.equals("tablet")) {
          getOptionsHelper().updateSwitchBlock(getTabletToolbar(),
              jsonObject, host.getTranslation());
        } else if (toolbarName.equals("bottom")) {
          getOptionsHelper().updateSwitchBlock(getBottomToolbar(),
              jsonObject, host.getTranslation());
        }
        break;
      case "clicked":
        handleIconClick(jsonObject);
        break;
      default:
        break;
    }
  }

  public void setHideBlockVisible(boolean visible) {
    // Showing the block first collapses expanded search. The same flag then drives the
    // controller and both toolbars: true blocks their controls.
    if (visible) {
      clearExpandedState();
    }
    if (getController() != null) {
      getController().setBlocked(visible);
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().setBlocked(visible);
    }
    if (getBottomToolbar() != null) {
      getBottomToolbar().setBlocked(visible);
    }
  }

  /**
   * Applies to the tablet toolbar only. The hide block's history visibility is refreshed only
   * outside compact mode, with flashcardMode acting as showAll.
   */
  public void refreshToolbars(boolean flashcardMode, boolean hiddenMode, boolean compact) {
    applyCompactMode(getTabletToolbar(), hiddenMode, compact);
    updateToolbarBlocks(getTabletToolbar(),
        flashcardMode, hiddenMode, compact);
    if (!compact) {
      updateTabletHideBlock(flashcardMode);
    }
  }

  public TabletToolbar getTabletToolbar() {
    return tabletToolbar;
  }

  public void setTabletToolbar(TabletToolbar tabletToolbar) {
    this.tabletToolbar = tabletToolbar;
  }

  /**
   * Hides the bottom bar so that the menu carries its actions. The direction item is requested
   * visible only when notes can be used with a regular flag style. Launch is always requested,
   * though setItemVisible can still hide both items on a portrait handheld while search is active.
   */
  public void prepareMenu(Menu menu) {
    if (getBottomToolbar() != null) {
      getBottomToolbar().root.setVisibility(View.GONE);
    }
    MenuItem item = menu.findItem(R.id.direction);
    Dictionary dictionary = ShareActivity.getDictionary(host.getHostActivity());
    FlagSwitchFactory flagSwitchFactory =
        BrandSpecs.getInstance().createIconProvider();
    boolean supports = WordActionsController.canUseNotes(host.getHostActivity(), dictionary, host.getEngine()) &
        flagSwitchFactory.usesRegularStyle();

    if (supports) {
      if (flagSwitchFactory.getKind().equals(
          FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE) && item != null) {
        item.setIcon(flagSwitchFactory.createDrawable(dictionary,
            host.getHostActivity().getResources()));
      }
      setItemVisible(item, true);
    } else {
      setItemVisible(item, false);
    }
    setItemVisible(menu.findItem(R.id.launch), true);
  }

  /**
   * Returns both search bars to their idle look, with back hidden and history shown.
   */
  public void resetIcons() {
    if (getController() != null) {
      getController().getSearchBar().setBackVisible(false);
      getController().getSearchBar().setHistoryVisible(true);
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().searchBlock.setBackVisible(false);
      getTabletToolbar().searchBlock.setHistoryVisible(true);
    }
  }

  public void hideOptions() {
    if (getController() != null) {
      getController().setSearchVisibility(View.GONE);
    }
  }


  /**
   * Hides the keyboard for whichever search fields exist; the panels themselves are not closed
   * here.
   */
  public void clearPanels() {
    if (getController() != null) {
      DeviceUtils.hideKeyboard(getController().getSearchBar().getEditText());
    }
    if (getTabletToolbar() != null) {
      DeviceUtils.hideKeyboard(getTabletToolbar().searchBlock.getEditText());
    }
  }

  public void showToolbars() {
    // The old controller is blocked before it is replaced. Each call builds a fresh
    // controller.
    if (getController() != null) {
      getController().setBlocked(true);
    }
    host.getHostActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
    setController(new ActionBarController(host, setHistoryListener(), createLabelProvider(), clickListener));
  }

  /**
   * The word the share menu sends on, or null while no article is shown.
   */
  public WordItem getShareTarget() {
    return host.getTranslation() != null ? host.getTranslation().getCurrentWord() : null;
  }

  /**
   * Matches setup, which builds the tablet toolbar only when the host is not in search mode.
   */
  public boolean isTabletMode() {
    return !host.isSearchMode();
  }


  /**
   * setBackVisible(false) is the call this class uses to close a search panel.
   */
  public void clearExpandedState() {
    if (getController() != null) {
      getController().getSearchBar().setBackVisible(false);
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().searchBlock.setBackVisible(false);
    }
  }


  /**
   * Blocks both toolbars but leaves the controller as it is, unlike setHideBlockVisible(true).
   */
  public void showBlocks() {
    if (getTabletToolbar() != null) {
      getTabletToolbar().setBlocked(true);
    }
    if (getBottomToolbar() != null) {
      getBottomToolbar().setBlocked(true);
    }
  }

  /**
   * History is cleared first so that the navigation buttons read the emptied history.
   */
  public void refresh() {
    host.getTranslation().clearHistory();
    getController().setNavigationEnabled(host.getTranslation().canGoBack(), host.getTranslation().canGoForward());
  }

  /**
   * Closes at most one panel, the controller's search before the tablet block's, and reports
   * whether one was open.
   */
  public boolean closeOpenPanel() {
    boolean changed = true;
    if (getController() != null && getController().getSearchBar().isSearchActive()) {
      getController().getSearchBar().setBackVisible(false);
    } else if (getTabletToolbar() != null &&
        (getTabletToolbar().searchBlock.isSearchActive())) {
      getTabletToolbar().searchBlock.setBackVisible(false);
    } else {
      changed = false;
    }
    return changed;
  }

  /**
   * Looks only at the controller's search bar; the tablet block is left as it is.
   */
  public boolean hidePanelIfOpen() {
    boolean changed = false;

    if (getController() != null && getController().getSearchBar().isSearchActive()) {
      getController().getSearchBar().setBackVisible(false);
      changed = true;
    }
    return changed;
  }

  /**
   * Whether the controller's search bar or the tablet search block is active.
   */
  public boolean isPanelOpen() {
    return (getController() != null && getController().getSearchBar().isSearchActive())
        || (getTabletToolbar() != null && getTabletToolbar().searchBlock.isSearchActive());
  }

  /**
   * Each bar flips according to its own isSearchActive, independently of the other.
   */
  public void togglePanel() {
    if (getController() != null) {
      getController().getSearchBar().setBackVisible(!getController().getSearchBar().isSearchActive());
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().searchBlock.setBackVisible(!getTabletToolbar().searchBlock.isSearchActive());
    }
  }

  /**
   * Hides the buttons only; the toolbar roots keep their visibility.
   */
  public void hideToolbars() {
    if (getBottomToolbar() != null) {
      getBottomToolbar().setButtonsVisibility(View.GONE);
    }
    if (getTabletToolbar() != null) {
      getTabletToolbar().setButtonsVisibility(View.GONE);
    }
  }

  /**
   * Shows the bottom bar with the same launch and direction rules as updateMenuItems, using the
   * dictionary from ShareActivity; in tablet mode it does nothing.
   */
  public void showToolbarsWithIcons() {
    if (getBottomToolbar() != null) {
      getBottomToolbar().root.setVisibility(View.VISIBLE);
      FlagSwitchFactory flagSwitchFactory =
          BrandSpecs.getInstance().createIconProvider();
      Dictionary dictionary2 =
          ShareActivity.getDictionary(host.getHostActivity());
      boolean visible = WordActionsController.
          canUseNotes(host.getHostActivity(), dictionary2, host.getEngine());
      boolean supports = flagSwitchFactory.usesRegularStyle() & visible;
      ImageView direction = (ImageView) getBottomToolbar().getDirection();
      if (direction != null) {
        if (flagSwitchFactory.getKind().equals(
            FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE)) {
          direction.setImageDrawable(
              flagSwitchFactory.createDrawable(dictionary2, host.getHostActivity().getResources()));
        }
        direction.setVisibility((supports) ? View.VISIBLE : View.GONE);
      }
      getBottomToolbar().getLaunch().setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only reattaches the controller's container; unlike applyTranslation, it does not refresh
   * navigation state.
   */
  public void collapseController() {
    if (getController() != null) {
      getController().attachContainer();
    }
  }
}
