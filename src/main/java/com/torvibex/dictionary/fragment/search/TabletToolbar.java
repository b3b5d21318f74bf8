/*
 * Tablet toolbar that embeds a search block and uses tablet drawables in its state setters.
 * SearchBlockFactory builds the block from the search icon and the search container found under
 * the toolbar view, with no visibility listener. Blocking, the visible-button check and reset all
 * extend to that block. ToolbarManager therefore treats the toolbar and its search block as one
 * unit when it blocks, closes or resets panels.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;

public class TabletToolbar extends TranslationToolbar {
  /**
   * Public so that ToolbarManager can drive it directly: it sets back and history state, forwards
   * configuration changes and hides the block's keyboard.
   */
  public final SearchBar searchBlock;

  public TabletToolbar(ActionBarActivity activity, View ctx,
                       WebView webView, View.OnClickListener clickListener,
                       ActionBarView.TitleProvider titleProvider) {
    super(activity, ctx, webView, clickListener);
    this.searchBlock = SearchBlockFactory.create(activity, (ImageView) ctx.findViewById(R.id.search),
        (ViewGroup) ctx.findViewById(R.id.searchc), webView, null, titleProvider);
  }

  @Override
  public void setBlocked(boolean blocked) {
    // The search block follows: blocking the toolbar also blocks the search block's controls.
    super.setBlocked(blocked);
    searchBlock.setTabsVisible(blocked);
  }

  @Override
  public String getTitle() {
    // Matched against the toolbar field of icon_tablet actions in ToolbarManager.handleAction.
    return "tablet";
  }

  @Override
  public void setTranslationMode(boolean flag) {
    hideButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_hideblock_expand_tablet : R.drawable.icn_hideblock_collapse_tablet));
  }

  @Override
  public void setFlashcardMode(boolean flag) {
    switchButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_switchblock_expand_tablet : R.drawable.icn_switchblock_collapse_tablet));
  }

  @Override
  public void setFavoriteState(boolean flag) {
    favoritesButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_toolbar_add_favorites : R.drawable.icn_toolbar_add_favorites_already));
  }

  @Override
  public boolean hasVisibleButton() {
    // The bar counts as having a visible button if any inherited button shows, if the search
    // block's toggle is visible, or if a search is active, so an open search alone is enough.
    return super.hasVisibleButton() || searchBlock.getToggleButton().getVisibility() == View.VISIBLE ||
        searchBlock.isSearchActive();
  }

  @Override
  public void setNotesState(boolean flag) {
    flashcardButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_toolbar_flashcard_add : R.drawable.icn_toolbar_flashcard_remove));
  }

  public void reset() {
    // The search text is cleared before the counter is updated, so the counter reflects the
    // emptied input.
    searchBlock.clearInput();
    searchBlock.updateCounter();
  }

  @Override
  public void setPronounceState(boolean flag) {
    // The tablet-specific spelling icons are used only when DeviceUtils reports a tablet;
    // otherwise the handheld icons are used.
    spellingButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? (DeviceUtils.isTablet() ? R.drawable.spelling_add_tablet : R.drawable.spelling_add) :
            (DeviceUtils.isTablet() ? R.drawable.spelling_remove_tablet : R.drawable.spelling_remove)));
  }

  @Override
  public void setVoiceState(boolean flag) {
    notesButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.toolbar_notes_yes_tablet : R.drawable.toolbar_notes_no_tablet));
  }
}
