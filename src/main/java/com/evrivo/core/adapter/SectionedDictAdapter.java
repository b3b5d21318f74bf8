/*
 * Serves a dictionary list of fixed length with a fast-scroll index built from the list's
 * alphabet. Each alphabet letter is a section label, and its start is the position the dictionary
 * returns for that letter's text. Items come from a cache filled at construction for lists under
 * 1000 items, or else from the superclass after the dictionary path captured at construction is
 * restored. The click handler passed in is exposed through getItemListener, while rows are bound
 * with no listener.
 */
package com.evrivo.core.adapter;

import android.view.View;
import android.widget.SectionIndexer;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;

import java.util.ArrayList;
import java.util.List;

public class SectionedDictAdapter extends CountedAdapter implements SectionIndexer {

    private ArrayList<WordItem> cachedItems;
    /**
     * Dictionary path at construction; it is restored before uncached reads because the dictionary
     * holds one current path.
     */
    private final List<Integer> positions;
    private final int count;
    private final int[] sectionPositions;
    private final Character[] sectionLabels;
    private final WordItemListener itemClickHandler;

    public SectionedDictAdapter(ActionBarActivity activity, WordItemListener clickHandler,
                                Dictionary d, int listIndex, int count, boolean cache, boolean isFuzzy) {
        super(activity, d, listIndex);
        itemClickHandler = clickHandler;
        this.count = count;
        // With no dictionary given, the session's current dictionary supplies the path and the
        // sections.
        Dictionary dict = d != null ? d : LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
        positions = dict.getPathList();
        setFuzzy(isFuzzy);
        // Caching reads every item up front, so it happens only when requested and when the list
        // has fewer than 1000 items.
        if (count < 1000 && cache) {
            cachedItems = new ArrayList<WordItem>(count);
            for(int i = 0; i < count; i++) {
                // super.getWordItem is called directly because this class's getWordItem would read
                // from the cache that is still being filled.
                cachedItems.add(super.getWordItem(i));
            }
        }
        sectionLabels = sectionLabelsFor(dict, listIndex);
        sectionPositions = sectionPositionsFor(dict, sectionLabels);
    }

    private int[] sectionPositionsFor(Dictionary d, Character[] sectionLabels) {
        if (sectionLabels == null) {
            return null;
        } else {
            int[] ret = new int[sectionLabels.length];
            for(int i = 0; i < sectionLabels.length; i++) {
                // Each label's start position is where the dictionary finds that label as a word.
                ret[i] = d.getWordByText(sectionLabels[i].toString());
            }
            return ret;
        }
    }

    private Character[] sectionLabelsFor(Dictionary d, int listIndex) {
        Character[] ret = null;
        // No alphabet means no sections, and both the labels and the positions stay null.
        char[] sections = d.getCurrentAlphabet(listIndex);
        if (sections != null) {
            ret = new Character[sections.length];
            for (int i = 0; i < sections.length; ++i)
                ret[i] = sections[i];
        }
        return ret;
    }

    @Override
    public WordItem getWordItem(int position) {
        WordItem ret;
        if (cachedItems != null)
            ret = cachedItems.get(position);
        else {
            if (dictionary.getPathList() != null && !dictionary.getPathList().equals(positions)) {
                dictionary.clearPath();
                dictionary.setPath(positions);
            }
            ret = super.getWordItem(position);
        }
        return ret;
    }

    @Override
    public WordItemListener getItemListener() {
        return itemClickHandler;
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem item) {
        BrandSpecs.getInstance().bindWordItem(holder, item, null, dictionary);
    }

    @Override
    public View createView() {
        return inflater.inflate(R.layout.list_dict_item, null);
    }

    public void addItem(WordItem item) {
        // Creates the cache on first use; getCount still reports the count given to the
        // constructor.
        if (cachedItems == null)
            cachedItems = new ArrayList<WordItem>();
        cachedItems.add(item);
    }

    public boolean isLargeList() {
        // More than 250 rows counts as a large list.
        return getCount() > 250;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

    @Override
    public int getPositionForSection(int section) {
        int ret = 0;
        try {
            // A missing or out-of-range section falls back to position 0; for example, with starts
            // {0, 10, 25}, section 1 gives 10 and section 5 gives 0.
            ret = sectionPositions[section];
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int getSectionForPosition(int position) {
        int ret = 0;
        if (sectionPositions != null) {
            // Gives the last section whose start is at or before the position, or 0 for a position
            // before the first start. Example: starts {0,
            // 10, 25} map position 12 to 1 and position 30 to 2. With no sections, the result is
            // 0.
            ret = sectionPositions.length-1;
            for(int i = 0; i < sectionPositions.length; i++) {
                if(position < sectionPositions[i]) {
                    ret = Math.max(i - 1, 0);
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public Object[] getSections() {
        // Null when the list has no alphabet.
        return sectionLabels;
    }

}
