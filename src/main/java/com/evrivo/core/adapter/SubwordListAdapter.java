/*
 * Adapter for a hierarchical word list whose rows show expand or collapse icons. After the
 * inherited binding, bindView adds an icon chosen from the dictionary's sub-word state for the
 * position. It also makes some top-level rows bold and indents each row by the depth of the item's
 * path. Count and sub-word queries go straight to the dictionary by position.
 */
package com.evrivo.core.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ListPath;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.types.SubwordsState;

import java.util.HashSet;
import java.util.LinkedList;

public abstract class SubwordListAdapter extends ExtraRowAdapter {
  abstract static class BaseState {
  }

  public static class DefaultState extends BaseState {
  }

  private final BaseState state;
  private HashSet<String> filterWords;

  public SubwordListAdapter(ActionBarActivity activity, Dictionary dictionary, int extraPos, int extraHeight, boolean showNumberOfWords) {
    super(activity, dictionary, extraPos, extraHeight, showNumberOfWords);
    // Marks this adapter as custom-list mode for callers that read getSearchMode.
    searchMode = DictionaryAdapter.SearchMode.CUSTOM_LIST;
    state = new DefaultState();
  }

  /**
   * The indent is 32 dp per parent in the item's path, so three parents give 96 dp. Without a path
   * the spacer is hidden, and nothing happens if the layout has no spacer view.
   */
  private void updateSpacer(ItemViewHolder holder, WordItem w) {
    if (holder.parentLayout != null) {
      View spacer = holder.parentLayout.findViewById(ResourceHelper.getId("spacer_left_list_dict_item"));
      if (spacer != null) {
        LinkedList<Integer> parents = w.getPath();
        if (parents != null && parents.size() != 0) {
          spacer.setVisibility(View.GONE);
          ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
          // indent by one fixed step per parent level
          final int width = DeviceUtils.dpToPx(32);
          layoutParams.width = parents.size() * width;
          spacer.setVisibility(View.VISIBLE);
        } else {
          spacer.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void bindView(int position, ItemViewHolder holder, WordItem wordItem) {
    if (filterWords != null && !filterWords.isEmpty()) {
      wordItem.setFilterWords(filterWords);
    }
    super.bindView(position, holder, wordItem);

    final ImageView rightIcon = holder.rightIconView;
    if (rightIcon != null) {
      // State 1 and any other state reset the typeface to normal. State 2 sets bold only for
      // level-1 items and otherwise leaves the typeface as it was.
      final Integer subwordsState = getDictionary().checkSubwordsState(position);

      if (1 == subwordsState){
        holder.textView.setTypeface(null, Typeface.NORMAL);
        BrandSpecs.getInstance().styleRightIcon(holder);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(BrandSpecs.getInstance().getItemCollapseRes());
      } else if (2 == subwordsState) {
        if (wordItem.getLevel() == 1)
          holder.textView.setTypeface(null, Typeface.BOLD);
        rightIcon.setVisibility(View.VISIBLE);
        BrandSpecs.getInstance().styleRightIcon(holder);
        rightIcon.setImageResource(BrandSpecs.getInstance().getItemExpandRes());
      } else {
        rightIcon.setVisibility(View.GONE);
        holder.textView.setTypeface(null, Typeface.NORMAL);
      }
    }
    updateSpacer(holder, wordItem);
  }

  @Override
  public void setFilterWords(HashSet<String> filterWords) {
    this.filterWords = filterWords;
  }

  /**
   * Unlike bindView, an invalid state is rejected with an exception that names the position and
   * the dictionary's current list path.
   */
  public int getSubwordsState(int position) {
    final int subwordsState = getDictionary().checkSubwordsState(position);
    if (SubwordsState.isValid(subwordsState)) {
      return subwordsState;
    }
    throw new IllegalStateException("Error while 'checkSubwordsState' for position [" + position + "]; Dictionary " +
        ": " + ListPath.create(getDictionary()).toString());
  }

  public boolean hasSubwords(int position) {
    return getDictionary().getSubWordsCount(position) > 0;
  }

  @Override
  public int getCount() {
    return dictionary.getCurrentListSize();
  }

  /**
   * Every row, including rows without sub-words, is reported as enabled.
   */
  @Override
  public boolean isEnabled(int position) {
    return true;
  }
}
