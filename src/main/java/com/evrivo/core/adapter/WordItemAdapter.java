/*
 * Serves a fixed number of word items for the search list, optionally fetching them all up front
 * into a cache. When the cache exists, count and lookups come from it. Otherwise they fall through
 * to the parent adapter. Rows are bound by the brand settings.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;

public abstract class WordItemAdapter extends CountedAdapter {
	private final int size;
	private ArrayList<WordItem> items;

	public WordItemAdapter(ActionBarActivity act, Dictionary d, int sectionCount, int size, boolean preload,
			boolean isRightDir) {
		super(act, d, sectionCount);
		searchMode = DictionaryAdapter.SearchMode.WILDCARD_SIMILAR_ANAGRAM;
		setRightDirection(isRightDir);
		this.size = size;
		if (preload)
			ensureLoaded();
	}

	/**
	 * While the list fills, it holds i entries when index i is requested, so getWordItem falls
	 * through to the parent for each one. A second call does nothing.
	 */
	private WordItemAdapter ensureLoaded() {
		if (items == null) {
			items = new ArrayList<WordItem>(size);
			for (int i = 0; i < size; ++i)
				items.add(getWordItem(i));
		}
		return this;
	}

	@Override
	public WordItem getWordItem(int index) {
		if (items != null) {
			if (index < items.size()) {
				return items.get(index);
			}
		}
		return super.getWordItem(index);
	}

	@Override
	public void bindView(int position, ItemViewHolder convertView, WordItem wi) {
		BrandSpecs.getInstance().bindSearchItem(convertView, wi, isRightDirection(), dictionary);
	}

	@Override
	public View createView() {
		return inflater.inflate(R.layout.list_item_search, null);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : size;
	}

	@Override
	public Object getItem(int position) {
		return getWordItem(position);
	}
}
