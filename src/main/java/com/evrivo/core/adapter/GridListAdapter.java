/*
 * Lays out the items of a DictionaryAdapter as child views of a ReorderGridLayout, each placed at
 * the column and row that the brand specs give for its word item. Any data change on the adapter
 * clears the grid and schedules a rebuild through hideTask, which resizes the view cache, binds
 * each item and adds it to the grid. Selection is held as a position; setFooter schedules
 * showTask, which scrolls an enclosing ScrollView to the selected view and then selects it. Clicks
 * are deferred and resolved by view index when they run, long clicks are handled at once, and list
 * features without a grid counterpart are no-ops.
 */
package com.evrivo.core.adapter;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.pons.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GridListAdapter extends AdapterViewWrapper {

    private DictionaryAdapter adapter = null;

    /**
     * Selected grid position, -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    private ItemClickListener itemClickListener = null;
    private ItemLongClickListener itemLongClickListener = null;

    /**
     * One cached view per adapter position; each is passed back as convertView on a rebuild so
     * that the adapter can reuse it.
     */
    private final ArrayList<View> itemViews = new ArrayList<View>();
    /**
     * Held weakly so that this wrapper does not keep the empty view alive.
     */
    private WeakReference<View> emptyView = new WeakReference<View>(null);

    /**
     * hideTask runs the rebuild, showTask the scroll to the selection, and pendingClickTask the
     * deferred item click; each is cancelled before it is posted again, so only the latest request
     * runs.
     */
    private DelayedTask hideTask;
    private DelayedTask showTask;
    private DelayedTask pendingClickTask;

    private final ReorderGridLayout gridLayout;

    GridListAdapter(ReorderGridLayout layout) {
        super(layout);
        gridLayout = layout;
    }

    @Override
    public void setChoiceMode(int mode) {
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // Unchecking clears the selection only when it names the selected position; unchecking any
        // other position is ignored.
        if(value)
            selectedPosition = position;
        else if (position == selectedPosition) {
            selectedPosition = -1;
            setHalfSelectionFor(null);
        }
    }

    @Override
    public void restoreState(Parcelable state) {
        // The saved state is ignored; the current selection is scrolled to and reselected instead.
        setFooter(selectedPosition);
    }

    @Override
    public void clearSelection() {
        selectedPosition = -1;
    }

    @Override
    public void setEmptyView(View emptyView) {
        this.emptyView = new WeakReference<View>(emptyView);
        // Called for its side effect of showing or hiding the empty view for the current count.
        isReady();
    }

    @Override
    public void setHalfSelectionFor(WordItem item) {
        super.setHalfSelectionFor(item);
        // When a selection exists and differs from the given item, every grid child is told that
        // it is no longer selected.
        if(getTranslationView() != null && !getTranslationView().equals(item)) {
            gridLayout.dispatchSetSelected(false);
        }
    }

    @Override
    public void setAdapter(DictionaryAdapter adapt) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // triggers rebuilds; the grid is then rebuilt for the new data.
        if(adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = adapt;
        if(adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        getMessageHandler();
        BrandSpecs.getInstance().registerAdapter(adapt);
    }

    @Override
    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
        // The same shared listener is attached again; it reads itemClickListener at the moment a
        // click fires.
        for (int i = 0; i < itemViews.size(); ++i)
            itemViews.get(i).setOnClickListener(clickListener);
    }

    @Override
    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
        for(int i = 0; i < itemViews.size(); ++i)
            itemViews.get(i).setOnLongClickListener(longClickListener);
    }

    @Override
    public void setOnScrollListener(ScrollListener listener) {
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setFooter(int position) {
        selectedPosition = position;
        // если список еще не отобразился и уже вызов setFooter, подождем, пока список отрисуется
        if(showTask != null)
            showTask.cancel();
        // The 300 ms delay lets a pending rebuild add the views first; when the rebuild finishes,
        // it posts showTask again with 1000 ms.
        showTask = new DelayedTask(loadSounds());
        showTask.postDelayed(300);
    }

    @Override
    public ViewGroup getViewGroup() {
        return gridLayout;
    }

    @Override
    public int getCheckedPosition() {
        return selectedPosition;
    }

    @Override
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        gridLayout.setSelection(position);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    private Runnable itemClickTask(final View view) {
        return new Runnable() {
            public void run() {
                // The position is looked up when the task runs, not when the click happened, so a
                // view removed by a rebuild in the meantime has index -1 and the click is dropped.
                int position = gridLayout.indexOfChild(view);
                if (position < 0) {
                    return;
                }
                itemClickListener.onItemClick(GridListAdapter.this, view, position, adapter.getItemId(position));
            }
        };
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (adapter == null || itemClickListener == null) {
                return;
            }
            // A second click within 500 ms cancels the first, so only the last click in a burst is
            // delivered.
            if (pendingClickTask != null) {
                pendingClickTask.cancel();
            }
            pendingClickTask = new DelayedTask(itemClickTask(view));
            pendingClickTask.postDelayed(500);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(adapter == null || itemLongClickListener == null) {
                return false;
            }
            // Long clicks are not deferred; the position is the view's current index in the grid.
            int position = gridLayout.indexOfChild(view);
            return itemLongClickListener.onItemLongClick(GridListAdapter.this, view, position, adapter.getItemId(position));
        }
    };

    private WordItem getTranslationView() {
        return (WordItem) getItemAt(selectedPosition);
    }

    /**
     * Both a change and an invalidation lead to a full rebuild.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        public void onChanged() { getMessageHandler(); }
        public void onInvalidated() { getMessageHandler(); }
    };

    private void getMessageHandler() {
        // All children are removed first; the grid stays empty until the scheduled rebuild runs.
        gridLayout.removeAllViews();
        if(!isReady()) {
            // The rebuild task is created once and reused; cancelling removes a pending run, so
            // repeated changes collapse into one rebuild.
            if(hideTask != null)
                hideTask.cancel();
            else
                hideTask = new DelayedTask(loadPictures());
            int count = adapter != null ? adapter.getCount() : 0;
            // With no items the task is posted at once; otherwise it runs after 300 ms.
            if(count < 1)
                hideTask.post();
            else
                hideTask.postDelayed(300);

        }
    }

    private boolean isReady() {
        // Returns true only when an empty view is set and the adapter has no items. It also shows
        // the empty view in that case and hides it otherwise; without an empty view it returns
        // false.
        int count = adapter != null ? adapter.getCount() : 0;
        boolean isEmpty = false;
        View emptyView = this.emptyView.get();
        if(emptyView != null) {
            isEmpty = (count < 1);
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        return isEmpty;
    }

    private Runnable loadPictures() {
        return new Runnable() {
            private int itemCount;

            // Each item view is obtained with the cached view for that position as convertView,
            // wired to the shared click listeners, stored back in the cache and added to the grid
            // at its brand-defined cell.
            private void bindItems() {
                for(int i = 0; i < itemCount; i++) {
                    WordItem item = adapter.getWordItem(i);
                    View v = adapter.getItemView(i, item, itemViews.get(i));
                    v.setOnClickListener(clickListener);
                    v.setOnLongClickListener(longClickListener);
                    itemViews.set(i, v);
                    ReorderGridLayout.LayoutParams params = new ReorderGridLayout.LayoutParams();
                    Pair<Integer, Integer> cell = BrandSpecs.getInstance().getSpaceRange(item);
                    params.column = cell.first;
                    params.row = cell.second;
                    gridLayout.addView(v, params);
                }
            }

            private void resizeItemViews() {
                // Pads the cache with nulls or drops views from its end so that it holds exactly
                // itemCount entries; for example, 5 cached views and 3 items removes indexes 4 and
                // 3.
                if(itemViews.size() < itemCount) {
                    itemViews.ensureCapacity(itemCount);
                    for(int i = itemViews.size(); i < itemCount; i++)
                        itemViews.add(null);
                } else if(itemViews.size() > itemCount) {
                    for(int i = itemViews.size(); i > itemCount; i--) {
                        itemViews.remove(i - 1);
                    }
                }
            }

            @Override
            public void run() {
                // The count is read again when the task runs, since the data may have changed
                // after the task was posted.
                itemCount = adapter != null ? adapter.getCount() : 0;
                if(!isReady()) {
                    resizeItemViews();
                    bindItems();
                    gridLayout.setSizeChanged(true);
                    // A scroll requested through setFooter is posted again with 1000 ms so that it
                    // runs after the new views are laid out.
                    if(showTask != null)
                        showTask.postDelayed(1000);
                }
            }
        };
    }

    /**
     * Handler bound to a single runnable, so cancel removes only that runnable's pending posts;
     * the no-argument Handler constructor ties it to the Looper of the thread that creates it.
     */
    private static class DelayedTask extends Handler {

        private final Runnable task;

        DelayedTask(Runnable task) {
            this.task = task;
        }

        final void cancel() {
            if (task != null) {
                super.removeCallbacks(task);
            }
        }

        final void postDelayed(long delay) {
            super.postDelayed(task, delay);
        }

        final void post() {
            super.post(task);
        }

    }

    private Runnable loadSounds() {
        return new Runnable() {
            @Override
            public void run() {
                // Scrolling happens only when the grid sits directly in a ScrollView and the
                // selection falls within the cached views.
                if(getView().getParent() instanceof ScrollView && itemViews != null &&
                        selectedPosition >= 0 && selectedPosition < itemViews.size()) {
                    ((ScrollView)getView().getParent()).scrollTo(0, itemViews.get(selectedPosition).getTop());
                    // The selection is applied 200 ms after the scroll is requested.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSelectedPosition(selectedPosition);
                        }
                    }, 200);
                }
                // Clearing showTask marks the scroll as done, so a later rebuild does not post it
                // again.
                showTask = null;
            }
        };
    }
}
