/*
 * Lists the stored news items with a swipe-to-refresh gesture and an ads strip, and tells its
 * NewsItemListener which item to show. Almost everything depends on
 * SettingsActivity.isNewsAdsAgreed(). With the agreement, onResume registers a NewsManager update
 * callback that reruns loadNews. It then either opens an item queued by loadNewsItemById or
 * re-sends the current selection, or else fills the list and requests an update, and onPause drops
 * the callback. Each NewsAdapter holds one Cursor from NewsDataStore, and replacing the adapter or
 * swapping its cursor closes the previous one. The selected item is kept in the adapter and
 * highlighted in its row.
 */
package com.torvibex.container;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.AdsView;

import java.text.DateFormat;
import java.util.Date;

import shdd.android.components.news.NewsManager;
import shdd.android.components.news.model.NewsItem;
import shdd.android.components.news.storage.NewsAdsStore;
import shdd.android.components.news.storage.NewsDataStore;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private NewsItemListener listener;
    /**
     * Item queued by loadNewsItemById; openFromNotification consumes it and clears it on the next
     * resume once the agreement is given.
     */
    private NewsItem pendingItem;
    private TextView emptyView;
    private NewsDataStore newsDataStore;
    /**
     * Source of the active ads and holder of the last check time.
     */
    private NewsAdsStore newsCursorStore;
    private SwipeRefreshLayout refreshLayout;
    private AdsView adsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mnews_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newsDataStore = new NewsDataStore(getActivity());
        newsCursorStore = new NewsAdsStore(getActivity());
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.news_empty_stub);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours.
        refreshLayout.setColorSchemeResources(R.color.fc_blue, R.color.fc_orange, R.color.fc_red, R.color.fc_green);
        adsView = (AdsView) view.findViewById(R.id.ads_layout);
        applyAdsTheme();
    }
    
    /**
     * Must be set before items are shown, since showFirstItem, notifySelectedItem,
     * openFromNotification and onItemClick all call the listener without a null check.
     */
    public void setListener(NewsItemListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Visibility is set before the agreement check, so without the agreement only the stub
        // text is shown.
        updateAdsVisibility();
        if(SettingsActivity.isNewsAdsAgreed()) {
            scheduleLoad();
            // A queued notification item takes precedence over restoring the selection.
            if(pendingItem != null) {
                openFromNotification();
            } else {
                refreshOrNotify();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the callback stops NewsManager updates from calling loadNews while the fragment
        // is paused.
        cancelLoad();
    }
    
    /** Marks all news as read and reloads the list */
    public void reloadData() {
        // Needs an existing adapter, so this does nothing until loadNews has filled the list once;
        // swapCursor closes the old cursor.
        if(SettingsActivity.isNewsAdsAgreed() && listView.getAdapter() != null) {
            newsDataStore.markAllAsRead();
            Cursor cursor = newsDataStore.getAllNews();
            ((NewsAdapter) listView.getAdapter()).swapCursor(cursor);
        }
    }

    /** Registers a callback that reloads the list when news are updated */
    private void scheduleLoad() {
        // The runnable calls loadNews on each update report until cancelLoad passes null.
        NewsManager.getInstance().setUpdateListener(new Runnable() {
            @Override
            public void run() {
                loadNews();
            }
        });
    }

    /** Removes the callback registered by {@link #scheduleLoad()} */
    private void cancelLoad() {
        NewsManager.getInstance().setUpdateListener(null);
    }

    /** Fills the list with the stored news */
    private void loadNews() {
        // Returns early when a callback arrives after the agreement was withdrawn, or after the
        // activity has gone or is finishing.
        if (SettingsActivity.isNewsAdsAgreed() && getActivity() != null && !getActivity().isFinishing()) {
            refreshLayout.setRefreshing(false);
            // Ads are filtered by the current time in milliseconds.
            adsView.showAds(newsCursorStore.getActiveAds(new Date().getTime()));
            // This first cursor is used only for the count and is closed at the end; the adapter
            // gets a second cursor of its own.
            Cursor cursor = newsDataStore.getAllNews();
            if (cursor.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                // The last check time is recorded only when at least one item exists.
                newsCursorStore.setLastCheckTime(new Date().getTime());
                Cursor cursor_ = newsDataStore.getAllNews();
                NewsAdapter adapter = new NewsAdapter(getActivity(), cursor_);
                // With no adapter yet this is the first fill, so showFirstItem may select the
                // first row; later fills copy the previous selection into the new adapter.
                if (listView.getAdapter() == null) {
                    showFirstItem(cursor_, adapter);
                } else {
                    adapter.setSelectedItem(((NewsAdapter) listView.getAdapter()).getSelectedItem());
                }
                NewsAdapter oldAdapter = hasNewsAdapter() ? (NewsAdapter) listView.getAdapter() : null;
                listView.setAdapter(adapter);
                // The old adapter's cursor is closed only after the new adapter is attached, so
                // the list never reads a closed cursor.
                if (oldAdapter != null && oldAdapter.cursor != null) oldAdapter.cursor.close();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.news_empty_title_list);
            }
            cursor.close();
        }
    }

    public void loadNewsItemById(int newsItemId) {
        // Any exception while reading the row is printed, and pendingItem keeps its previous
        // value; the cursor is closed either way.
        Cursor cursor = new NewsDataStore(getActivity()).getNewsById(Integer.valueOf(newsItemId));
        try {
            cursor.moveToFirst();
            pendingItem = NewsItem.fromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(cursor);
        }
    }

    private void showFirstItem(Cursor cursor, NewsAdapter adapter) {
        // Only on tablets is the first row selected, shown through the listener, marked read and
        // saved.
        if (null != cursor && cursor.moveToFirst() && DeviceUtils.isTablet()) {
            NewsItem item = NewsItem.fromCursor(cursor);
            adapter.setSelectedItem(item);
            listener.onNewsSelected(item);
            item.setRead(true);
            newsDataStore.updateItem(item);
        }
    }

    private void notifySelectedItem() {
        // On tablets, re-sends the adapter's current selection to the listener on the UI thread;
        // any exception thrown here is caught and ignored.
        if(DeviceUtils.isTablet()) {
            try {
                final NewsItem item = ((NewsAdapter) listView.getAdapter()).getSelectedItem();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewsSelected(item);
                    }
                });
            } catch (Exception e) {}
        }
    }
    
    private boolean hasNewsAdapter() {
        return listView.getAdapter() != null && listView.getAdapter() instanceof NewsAdapter;
    }

    private void openFromNotification() {
        // The item is marked read and saved before the list is reloaded, so its row appears as
        // read.
        pendingItem.setRead(true);
        newsDataStore.updateItem(pendingItem);
        Cursor cursor = newsDataStore.getAllNews();
        // Throws a RuntimeException when the store holds no news at all.
        if (cursor.getCount() <= 0) {
            throw new RuntimeException("While launch news Fragment from notification error cause. News cursor size is <= 0");
        }
        NewsAdapter adapter = new NewsAdapter(getActivity(), cursor);
        adapter.setSelectedItem(pendingItem);
        NewsAdapter oldAdapter = hasNewsAdapter() ? (NewsAdapter) listView.getAdapter() : null;
        listView.setAdapter(adapter);
        if (oldAdapter != null && oldAdapter.cursor != null) oldAdapter.cursor.close();
        // Checks and scrolls to the first row, then shows the queued item and clears the queue so
        // that later resumes skip this path.
        listView.setItemChecked(0, true);
        listView.setSelection(0);
        listener.onNewsSelected(pendingItem);
        pendingItem = null;
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("OPEN_NEWS_NOTIFICATION", "NEWS");
    }

    @Override
    public void onRefresh() {
        // The spinner stops when loadNews runs for the update, or after 3.5 seconds, whichever
        // comes first.
        NewsManager.getInstance().requestUpdate(getContext());
        refreshLayout.setRefreshing(true);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, 3500L);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The row's holder carries the item that getView bound to it.
        NewsItem item = ((NewsAdapter.ViewHolder) v.getTag()).getItem2();
        item.setRead(true);
        newsDataStore.updateItem(item);
        ((NewsAdapter) parent.getAdapter()).setSelectedItem(item);
        ((NewsAdapter) parent.getAdapter()).swapCursor(newsDataStore.getAllNews());
        listener.onNewsSelected(item);
    }

    private void updateAdsVisibility() {
        // Without the agreement the list and ads are hidden and the stub text is shown; with it
        // the stub is hidden here, and loadNews may show it again for an empty list.
        boolean adsEnabled = SettingsActivity.isNewsAdsAgreed();
        adsView.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        listView.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        if (!adsEnabled) refreshLayout.setRefreshing(false);
        emptyView.setVisibility(adsEnabled ? View.GONE : View.VISIBLE);
        emptyView.setText(R.string.news_ads_not_agree_stub);
    }

    private void applyAdsTheme() {
        final ThemeSelector themeSelector = BrandSpecs.getInstance().getDefaultTheme();
        if(themeSelector != null) {
            themeSelector
                    .applyBackground(false, adsView)
                    .applyBackground(false, listView)
                    .applyBackground(false, emptyView)
            ;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyAdsTheme();
    }


    private void refreshOrNotify() {
        // With an existing adapter only the selection is re-sent; otherwise the list is filled
        // from storage and an update is requested from NewsManager.
        if (hasNewsAdapter()) {
            notifySelectedItem();
        } else {
            loadNews();
            NewsManager.getInstance().requestUpdate(getContext());
        }
    }

    public interface NewsItemListener {
        void onNewsSelected(NewsItem item);
    }
    
    /**
     * Reads rows straight from its cursor, mapping each list position with moveToPosition.
     */
    class NewsAdapter extends BaseAdapter {
        
        private Cursor cursor;
        private final Context context;
        private NewsItem selectedItem;
        private final DateFormat dateFormat;
        
        NewsAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
        }
        
        NewsItem getSelectedItem() {
            return selectedItem;
        }
        
        /**
         * Closes the previous cursor, so callers must not use it after passing in a new one.
         */
        void swapCursor(Cursor cursor) {
            if(this.cursor != null) this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }
        
        void setSelectedItem(NewsItem item) {
            this.selectedItem = item;
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // A position the cursor cannot move to yields null.
            boolean movedCursor = cursor.moveToPosition(position);
            return movedCursor ? NewsItem.fromCursor(cursor) : null;
        }

        @Override
        public long getItemId(int position) {
            // Builds a whole NewsItem from the row just to read its id.
            return ((NewsItem) getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A holder is created only when there is no recycled view; setTag stores it on the
                // row, both for reuse here and for onItemClick.
                View view = LayoutInflater.from(context).inflate(R.layout.mnews_item, null);
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            NewsItem item = (NewsItem) getItem(position);
            // Selection is compared by id, so the selected item still matches after the cursor is
            // reloaded and the row objects are new.
            final boolean isSelected = selectedItem != null && selectedItem.getId() == item.getId();
            holder.titleView.setText(item.getTitle());
            holder.dateView.setText(dateFormat.format(new Date(item.getDate())));
            holder.updateState(item.isRead(), isSelected);
            holder.bindItem(item);
            holder.itemView.setTag(holder);
            
            return holder.itemView;
        }
        
        class ViewHolder {
            private NewsItem item;
            final View itemView;
            final TextView dateView;
            final TextView titleView;
            
            ViewHolder(View view) {
                itemView = view;
                dateView = (TextView) itemView.findViewById(R.id.item_news_date);
                titleView = (TextView) itemView.findViewById(R.id.item_news_title);
            }
            
            NewsItem getItem2() {
                return item;
            }
            
            void bindItem(NewsItem item2) {
                this.item = item2;
            }
            
            void updateState(boolean isRead, boolean isSelected) {
                // With a NEWS_ITEM style the read flag is passed to FontProvider; otherwise unread
                // rows are bold and read rows normal.
                if(FontProvider.hasStyle(FontProvider.StyleTarget.NEWS_ITEM)) {
                    FontProvider.applyStyle(FontProvider.StyleTarget.NEWS_ITEM,
                            dateView, new Object[]{Boolean.valueOf(isRead)});
                    FontProvider.applyStyle(FontProvider.StyleTarget.NEWS_ITEM,
                            titleView, new Object[]{Boolean.valueOf(isRead)});
                } else {
                    FontProvider.TypefaceSetter.setTypefaceStyled(dateView, null, isRead ? Typeface.NORMAL : Typeface.BOLD);
                    FontProvider.TypefaceSetter.setTypefaceStyled(titleView, null, isRead ? Typeface.NORMAL : Typeface.BOLD);
                }
                int color;
                // Selection wins over read state: selected rows get the selection colour, read
                // rows the read colour, and unread rows stay transparent.
                if(isSelected) color = R.color.item_news_sel_color;
                else if(isRead) color = R.color.item_news_read_color;
                else color = android.R.color.transparent;
                Drawable background = Utils.createStateDrawable(context, context.getResources().getColor(color));
                itemView.setBackgroundDrawable(background);
            }
        }
    }
}
