/*
 * Handheld toolbar that adds a direction button and a launch button to the inherited button set,
 * and picks handheld drawables in each state setter. Both extra buttons share the click listener
 * given to the parent, so one handler serves the whole bar. ToolbarManager builds it in search
 * mode. It shows or hides the two extra buttons and sends "bottom" actions here by matching
 * getTitle.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BottomToolbar extends TranslationToolbar {
  /**
   * ToolbarManager sets this button's icon from the flag provider and shows it only when
   * canUseNotes and usesRegularStyle both hold.
   */
  private final View direction;
  private final View launch;

  public BottomToolbar(ActionBarActivity activity, View root,
                       WebView webView, View.OnClickListener clickListener,
                       ActionBarBase.NavListener historyListener) {
    super(activity, root, webView, clickListener);
    this.direction = (ImageView) findButton(R.id.direction);
    this.direction.setOnClickListener(clickListener);
    // When the layout gives no tag, the view id becomes the tag, so code reading the tag in the
    // shared click listener gets a non-null value; a tag already set is kept.
    if (this.direction.getTag() == null) {
      this.direction.setTag(this.direction.getId());
    }
    this.launch = (ImageView) findButton(R.id.launch);
    this.launch.setOnClickListener(clickListener);
    if (this.launch.getTag() == null) {
      this.launch.setTag(this.launch.getId());
    }
  }

  @Override
  public List<View> getButtons() {
    // The parent's list is copied before appending, so it is left unchanged; direction and launch
    // come last.
    List<View> list = new ArrayList<View>(super.getButtons());
    list.addAll(Arrays.asList(direction, launch));
    return list;
  }

  @Override
  public String getTitle() {
    // ToolbarManager.handleAction compares an action's toolbar field with this name to pick this
    // bar.
    return "bottom";
  }

  @Override
  public void setTranslationMode(boolean flag) {
    hideButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_hideblock_expand : R.drawable.icn_hideblock_collapse));

  }

  @Override
  public void hide() {
    // Hides the whole bar, unlike ToolbarManager.hideAllViews, which hides the buttons but keeps
    // the root visible.
    root.setVisibility(View.GONE);
  }

  @Override
  public void setFlashcardMode(boolean flag) {
    switchButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_hideblock_expand : R.drawable.icn_hideblock_collapse));
  }

  @Override
  public void setFavoriteState(boolean flag) {
    favoritesButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_add_favorites : R.drawable.icn_add_favorites_dis));
  }

  @Override
  public void setNotesState(boolean flag) {
    flashcardButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.icn_flashcard_add : R.drawable.icn_flashcard_remove));
  }

  public View getDirection() {
    return direction;
  }

  @Override
  public void setPronounceState(boolean flag) {
    spellingButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.spelling_add : R.drawable.spelling_remove));
  }

  public View getLaunch() {
    return launch;
  }

  @Override
  public void setVoiceState(boolean flag) {
    notesButton.setImageDrawable(ResourceHelper.getDrawable(activity.getResources(),
        flag ? R.drawable.toolbar_notes_yes_phone : R.drawable.toolbar_notes_no_phone));
  }
}
