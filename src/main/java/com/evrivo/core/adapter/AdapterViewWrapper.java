/*
 * Wraps either a ReorderGridLayout or an AbsListView behind one abstract API, so list screens can
 * set adapters, choice mode, listeners and saved state without knowing which widget they hold.
 * createFor picks the subclass from the view's runtime type. Subclasses supply the adapter and the
 * checked position. The base class builds item lookup, item counting and the half-selection check
 * on top of them, and marks children of the wrapped view when the checked entry differs from a
 * given word item.
 */
package com.evrivo.core.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.oup.elt.dicts.bilingual.R;
import com.pons.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

public abstract class AdapterViewWrapper {
	private final View view;

	AdapterViewWrapper(View v) {
		this.view = v;
	}

	public interface HalfSelectable {
		public void setHalfSelection(boolean set);

		final static int[] stateHalfSelection = { R.attr.state_half_selection };
	}

	/**
	 * Visits only the direct children of the wrapped view, and only when that view is a ViewGroup,
	 * so nested HalfSelectable views are not reached.
	 */
	private void applyHalfSelection(boolean selection) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof HalfSelectable) {
					((HalfSelectable) v).setHalfSelection(selection);
				}
			}
		}
	}

	/**
	 * ReorderGridLayout is tested first, and any view that is neither type yields null, so callers
	 * must check the result.
	 */
	public static AdapterViewWrapper createFor(View v) {
		if (v instanceof ReorderGridLayout)
			return new GridListAdapter((ReorderGridLayout) v);
		else if (v instanceof AbsListView)
			return new ListViewWrapper((AbsListView) v);
		return null;
	}

	public abstract ViewGroup getViewGroup();

	public abstract void setChoiceMode(int listViewChoiceMode);

	public abstract void setItemChecked(int position, boolean b);

	public abstract void restoreState(Parcelable state);

	public abstract void setEmptyView(View v);

	public abstract void setAdapter(DictionaryAdapter dictionaryAdapter);

	/**
	 * Half selection is turned on only when wi is non-null, an item is checked (position not -1)
	 * and that item differs from wi; in every other case it is turned off. Plain items match on
	 * dictionary id, id and word. For derived items, the selected item is first resolved to its
	 * base, and then base ids are compared. Example: wi with dict 5, id 10, word "cat" against a
	 * checked item 5, 10, "cats" turns it on, because the words differ.
	 */
	public void setHalfSelectionFor(final WordItem wi) {
		boolean isNeedIndication = false;
		if (wi != null) {
			final int pos = getCheckedPosition();
			if (pos != -1) {
				WordItem selItem = (WordItem) getItemAt(pos);
				if (selItem != null) {
					boolean dictIdsEquals = false;
					boolean iDsEquals = false;
					if (!wi.isDerived()) {
						dictIdsEquals = wi.getDictId() == selItem.getDictId();
						iDsEquals = wi.getId() == selItem.getId();
					} else {
						selItem = BrandSpecs.getInstance().resolveBaseItem(
								selItem);

						dictIdsEquals = wi.getBaseDictId() == selItem.getBaseDictId();
						iDsEquals = wi.getBaseId() == selItem.getBaseId();

					}
					isNeedIndication = !dictIdsEquals ||

					!iDsEquals || !wi.getWord().equals(selItem.getWord());
				}
			}
		}
		applyHalfSelection(isNeedIndication);
	}

	public abstract void setOnItemClickListener(ItemClickListener itemClickListener);

	public abstract void setOnItemLongClickListener(
			ItemLongClickListener itemLongClickListener);

	public abstract void setOnScrollListener(ScrollListener scrollListener);

	public abstract ListAdapter getAdapter();

	public abstract void setFooter(int height);

	public abstract int getCheckedPosition();

	public abstract void setSelectedPosition(int i);

	public abstract Parcelable saveState();

	/**
	 * Returns null for a negative or too large position. It also returns null for any position
	 * when there is no adapter, since the count is then 0.
	 */
	public Object getItemAt(int position) {
		Object result = null;
		final int size = getItemCount();
		if (position >= 0 && position < size)
			result = getAdapter().getItem(position);
		return result;
	}

	public abstract void clearSelection();

	public View getView() {
		return view;
	}

	public int getItemCount() {
		int size = 0;
		final ListAdapter adapter = getAdapter();
		if (adapter != null)
			size = adapter.getCount();
		return size;
	}

	public interface ItemClickListener {
		public void onItemClick(AdapterViewWrapper adapterView, View view,
				int position, long id);
	}

	public interface ItemLongClickListener {
		public boolean onItemLongClick(AdapterViewWrapper adapterView, View view,
				int position, long id);
	}

	public interface ScrollListener {
		public void onScroll(AdapterViewWrapper views, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);

		public void onScrollStateChanged(AdapterViewWrapper view, int scrollState);
	}
}
