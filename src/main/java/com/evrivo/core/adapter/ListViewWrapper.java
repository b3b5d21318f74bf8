/*
 * Adapts an AbsListView to the AdapterViewWrapper API by forwarding each call to the wrapped list.
 * The Android click, long-click and scroll callbacks are rewrapped so that listeners receive this
 * wrapper instead of the raw AdapterView. Attaching an adapter also reports it to the brand
 * settings.
 */
package com.evrivo.core.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.evrivo.branding.BrandSpecs;

public class ListViewWrapper extends AdapterViewWrapper {
	private final AbsListView listView;

	ListViewWrapper(AbsListView lv) {
		super(lv);
		this.listView = lv;
		// Color 0 is fully transparent, so the list draws no visible pressed or focus highlight,
		// and the selector is kept behind the items.
		final Drawable empty = new ColorDrawable(0);
		listView.setSelector(empty);
		listView.setDrawSelectorOnTop(false);
	}

	@Override
	public ViewGroup getViewGroup() {
		return listView;
	}

	@Override
	public void setChoiceMode(int choiceMode) {
		listView.setChoiceMode(choiceMode);
	}

	@Override
	public void setItemChecked(int position, boolean value) {
		listView.setItemChecked(position, value);
	}

	@Override
	public void restoreState(Parcelable state) {
		listView.onRestoreInstanceState(state);
	}

	@Override
	public void setEmptyView(View view) {
		listView.setEmptyView(view);
	}

	@Override
	public void setAdapter(DictionaryAdapter adapter) {
		listView.setAdapter(adapter);
		// Runs after the list already holds the adapter, so the brand hook sees it attached.
		BrandSpecs.getInstance().onAdapterAttached(adapter);
	}

	@Override
	public void setFooter(int heightPX) {
	}

	@Override
	public void setOnItemClickListener(final ItemClickListener listener) {
		// Passes the wrapper instead of parent so listeners can use the AdapterViewWrapper API;
		// each call replaces the list's previous click listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listener.onItemClick(ListViewWrapper.this, view, position, id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final ItemLongClickListener listener) {
		listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The listener's return value is passed back, so returning true consumes
						// the long click.
						return listener.onItemLongClick(ListViewWrapper.this, view, position, id);
					}
				});
	}

	@Override
	public void setOnScrollListener(final ScrollListener listener) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				listener.onScroll(ListViewWrapper.this, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}

			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				listener.onScrollStateChanged(ListViewWrapper.this, scrollState);
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return listView.getAdapter();
	}

	@Override
	public int getCheckedPosition() {
		// AbsListView returns -1 (INVALID_POSITION) when nothing is checked or the choice mode is
		// not single, and setHalfSelectionFor relies on that value.
		return listView.getCheckedItemPosition();
	}

	@Override
	public void setSelectedPosition(int position) {
		listView.setSelection(position);
	}

	@Override
	public Parcelable saveState() {
		// Pairs with restoreState, which feeds this Parcelable back to the list.
		return listView.onSaveInstanceState();
	}

	@Override
	public void clearSelection() {
		listView.clearChoices();
	}
}
