/*
 * Base list adapter that turns positions in a dictionary's current list into row views. getView
 * fetches a WordItem through getWordItem and hands it to getItemView. getItemView reuses or
 * creates a row through the subclass's createView, keeps an ItemViewHolder in the row's tag, then
 * calls the subclass's bindView and sets a brand-made background. Subclasses supply the row
 * layout, the binding and the item listener, and may replace getWordItem and getCount to read from
 * another source. applyStyle is a static helper that puts one font and style over a whole text.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ViewState;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.widget.FitWidthSquareCardViewLayout;
import com.evrivo.widget.HalfSelectionAwareLinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class DictionaryAdapter extends BaseAdapter {

  public enum SearchMode {
    UNDEFINED, SIMPLE_DICT, FTS, CUSTOM_LIST, WILDCARD_SIMILAR_ANAGRAM
  }

  /**
   * Both spans cover the full text. A text that is already Spannable is changed in place and
   * returned, while anything else is copied into a new SpannableString first. Example: italic=true
   * and bold=false give the italic custom typeface plus StyleSpan(ITALIC).
   */
  public static Spannable applyStyle(CharSequence sourceText, Context context, boolean italic, boolean bold) {
    Spannable sp = sourceText instanceof Spannable ? (Spannable) sourceText : new SpannableString(sourceText);
    List<Object> styles = new ArrayList<Object>(2);
    FontLoader.CustomTypefaceSpan typefaceSpan = new FontLoader.CustomTypefaceSpan(FontLoader.getTypeface(context, bold, italic));
    styles.add(typefaceSpan);
    StyleSpan defaultSpan;
    if (italic) {
      defaultSpan = new StyleSpan(bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
    } else {
      defaultSpan = new StyleSpan(bold ? Typeface.BOLD : Typeface.NORMAL);
    }
    styles.add(defaultSpan);
    for (Object style : styles) {
      sp.setSpan(style, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return sp;
  }

  final Dictionary dictionary;

  protected final LayoutInflater inflater;

  public final ActionBarActivity activity;

  private ViewState viewState = ViewState.Undefined;
  /**
   * Passed as the cache flag of every lookup in getWordItem; it is on by default and changed only
   * through setCacheEnabled.
   */
  private boolean cacheEnabled;
  private boolean applyTextSizes = true;
  private boolean rightDirection;
  /**
   * Package-visible so subclasses in this package can set their mode at construction, as
   * SubwordListAdapter does.
   */
  SearchMode searchMode = SearchMode.UNDEFINED;

  DictionaryAdapter(ActionBarActivity activity, Dictionary dictionary) {
    this.activity = activity;
    this.dictionary = dictionary;
    this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.cacheEnabled = true;
  }

  private boolean isCacheEnabled() {
    return cacheEnabled;
  }


  /**
   * A null view means there is no recycled row, so a new one is made and its holder is stored in
   * the tag. A recycled view must carry such a holder or the cast fails. With a null item the row
   * is returned unbound, so a recycled row keeps its previous content.
   */
  public View getItemView(int position, WordItem item, View v) {
    ItemViewHolder holder;
    View vv = v;
    if (vv == null) {
      vv = createView();
      holder = new ItemViewHolder(activity, vv);
      vv.setTag(holder);
    } else {
      holder = (ItemViewHolder) vv.getTag();
    }
    // This runs on every call, so recycled rows get their text sizes refreshed too.
    if (applyTextSizes) {
      holder.updateTextSizes();
    }
    if (item != null) {
      bindView(position, holder, item);
      applyBackground(vv, item, position);
    }
    return vv;
  }

  /**
   * Returns an empty container at once. The card, the icon and the binding are added only when the
   * posted task runs, 7 ms times the position later, so position 10 fills in after 70 ms and rows
   * appear staggered.
   */
  protected View createDelayedSlot(final Context context, final int position, final WordItem item) {
    final ViewGroup container = new HalfSelectionAwareLinearLayout(context);

    // the card content is built later, staggered by position
    container.postDelayed(new Runnable() {
      @Override
      public void run() {
          final FitWidthSquareCardViewLayout card = new FitWidthSquareCardViewLayout(context);
          final ImageView icon = new ImageView(context);
          final ViewGroup.LayoutParams margins = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          final ViewGroup.LayoutParams maximized = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {{
            gravity = Gravity.CENTER;
          }};

          final int padding = context.getResources().getDimensionPixelSize(ResourceHelper.getResourceId("inside_category_pad"));
          container.setPadding(padding, padding, padding, padding);
          container.setBackgroundResource(R.color.empty_space_fill_color);
          container.setId(R.id.parent);

          icon.setId(R.id.icon_left);
          card.addView(icon, maximized);
          container.addView(card, margins);

          // The holder is built only after the views exist, so it wraps the finished container.
          final ItemViewHolder holder = new ItemViewHolder(activity, container);
          if (item != null) {
            bindView(position, holder, item);
          }
      }
    }, 7 * position);


    return container;
  }

  /**
   * Reads from the dictionary's current list by position, with no language and with the adapter's
   * cache flag. Subclasses with their own data source override this.
   */
  public WordItem getWordItem(int position) {
    return dictionary.lookupWordItem(null, position, false, isCacheEnabled());
  }

  protected abstract WordItemListener getItemListener();


  protected abstract void bindView(int position, ItemViewHolder holder, WordItem wordItem);

  /**
   * A new drawable is made on each call from the item, the position and this adapter, so every
   * bound row gets its own background.
   */
  void applyBackground(View v, WordItem w, int position) {
    Drawable background = BrandSpecs.getInstance().createItemBackground(w, activity, dictionary, position, this);
    v.setBackgroundDrawable(background);
  }

  /**
   * Lookups of this adapter's dictionary compare with the engine's plain (fuzzy) comparison.
   */
  public void setFuzzy(boolean fuzzy) {
    // With a null dictionary this is a no-op.
    if (dictionary != null) {
      dictionary.setFuzzyMode(fuzzy);
    }
  }

  /**
   * Whether the rows show the list's forward direction.
   */
  public void setRightDirection(boolean rightDirection) {
    this.rightDirection = rightDirection;
  }

  public boolean isRightDirection() {
    return rightDirection;
  }

  public void setViewState(ViewState viewState) {
    this.viewState = viewState;
  }


  public void setFilterWords(HashSet<String> filterWords) {
  }

  void setCacheEnabled(boolean cacheEnabled) {
    this.cacheEnabled = cacheEnabled;
  }


  protected abstract View createView();

  public ViewState getViewState() {
    return viewState;
  }

  public Dictionary getDictionary() {
    return dictionary;
  }

  @Override
  public int getCount() {
    // The row count follows the dictionary's current list, so it changes when another list is
    // selected.
    return dictionary.getCurrentListSize();
  }

  @Override
  public Object getItem(int position) {
    return getWordItem(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so they do not stay attached to an item when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    WordItem item = getWordItem(position);
    return getItemView(position, item, convertView);
  }

  public SearchMode getSearchMode() {
    return searchMode;
  }
}
