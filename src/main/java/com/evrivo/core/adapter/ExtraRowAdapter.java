/*
 * Presents a dictionary list of a fixed base size with one optional extra row, an article entry,
 * spliced in at a position computed from that entry. Each read first reselects this adapter's list
 * on the dictionary and puts back the path captured at construction. Positions after the extra row
 * are shifted down by one, and the read then goes through the superclass. Whether the row counts
 * depends on the brand setting showExtraRow: when it is set, the entry must hold at least one word
 * item, and when it is not, any entry counts. setExtraItem and clearExtraItem notify observers so
 * that counts and positions are read again.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.ArticleEntry;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ExtraRowAdapter extends CountedAdapter {

    private final int baseCount;
    private ArticleEntry extraItem;
    /**
     * Path list of the dictionary at construction time; it is restored before each read because
     * the dictionary holds a single current path that other code can change.
     */
    private final List<Integer> itemIds;
    private ArrayList<WordItem> items;

    private ExtraRowAdapter(ActionBarActivity activity, Dictionary d, int listIndex, int baseCount) {
        super(activity, d, listIndex);
        itemIds = d.getPathList();
        this.baseCount = baseCount;
        this.searchMode = DictionaryAdapter.SearchMode.SIMPLE_DICT;
    }

    public ExtraRowAdapter(ActionBarActivity activity, Dictionary d, int listIndex, int baseCount,
                           boolean isFuzzy) {
        this(activity, d, listIndex, baseCount);
        setFuzzy(isFuzzy);
    }

    @Override
    public WordItem getWordItem(int position) {
        WordItem ret;
        if (items != null)
            ret = items.get(position);
        else {
            // Reselects this adapter's list and restores its path so that the position below is
            // resolved against this list.
            dictionary.selectList(listId);
            if (dictionary.getPathList() != null && !dictionary.getPathList().equals(itemIds)) {
                dictionary.clearPath();
                dictionary.setPath(itemIds);
            }
            // Together these two flags equal extraRowInserted(); the extra row is taken into
            // account only when one of them holds.
            boolean authorItem = hasExtraItem() && BrandSpecs.getInstance().showExtraRow() && extraItem.wordItems.length > 0;
            boolean extraItem = hasExtraItem() && !BrandSpecs.getInstance().showExtraRow();
            // the extra row is inserted into the list, so later positions shift by one
            if (authorItem || extraItem) {
                int extraItemPosition = extraItemPosition();
                if (position == extraItemPosition) {
                    // Example: an entry with index 4 and forward set sits at position 5, so
                    // position 5 returns the article's word item and position 7 reads base item 6.
                    return dictionary.getWordItemForArticle(this.extraItem);
                } else if (position > extraItemPosition)
                    position--;
            }
            ret = super.getWordItem(position);
        }
        return ret;
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem item) {
        BrandSpecs.getInstance().bindWordItem(holder, item, getItemListener(), dictionary);
    }

    public void setExtraItem(ArticleEntry articleEntry) {
        extraItem = articleEntry;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean hasExtraItem() {
        return extraItem != null;
    }

    private boolean extraRowInserted() {
        return hasExtraItem() && (!BrandSpecs.getInstance().showExtraRow() || extraItem.wordItems.length > 0);
    }

    @Override
    public View createView() {
        return inflater.inflate(R.layout.list_dict_item, null);
    }

    /**
     * Gives -1 when there is no entry; otherwise it gives the entry's index, moved one further
     * when forward is set, so a forward entry sits after the base item at that index.
     */
    public int extraItemPosition() {
        int ret = -1;
        if (null != extraItem) {
            ret = extraItem.index;
            if (extraItem.forward)
                ++ret;
        }
        return ret;
    }

    public void clearExtraItem() {
        if (hasExtraItem()) {
            extraItem = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // One more than baseCount while an extra row is inserted.
        return items != null ? items.size() : baseCount + (extraRowInserted() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Same list and path restore as in getWordItem, done before the dictionary is asked about
        // the row.
        dictionary.selectList(listId);
        LinkedList<Integer> mItemIds = dictionary.getPathList();
        if (mItemIds != null && !mItemIds.equals(itemIds)) {
            dictionary.clearPath();
            dictionary.setPath(itemIds);
        }
        if (extraRowInserted()) {
            int extraItemPosition = extraItemPosition();
            // The extra row itself is always enabled.
            if (position == extraItemPosition)
                return true;
            else if (position > extraItemPosition)
                position--;
        }
        int subEntryCount = dictionary.getSubWordsCount(position);
        boolean hasExtra = dictionary.hasTranslation(position);
        // A base row is enabled only if its word item resolves and it has sub-words or a
        // translation; all other rows are disabled, which is why areAllItemsEnabled returns false.
        return dictionary.lookupWordItem(null, position, false) != null && (subEntryCount > 0 || hasExtra);
    }
}
