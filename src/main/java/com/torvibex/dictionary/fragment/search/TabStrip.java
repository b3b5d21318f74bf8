/*
 * Shows a scrollable row of word tabs, one per WordItem, and tracks which tab is selected.
 * setItems stores a list and takes its first item as the current word. refresh then rebuilds the
 * tabs from a non-empty list and empties that list, reselects the tab of the current word when the
 * list is empty, or clears everything when it is null. Selecting a tab marks it and scrolls it
 * into view once the strip has a width. The listener is told only when a click caused the change.
 */
package com.torvibex.dictionary.fragment.search;

import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.util.LinkedList;

public class TabStrip {

    private final ActionBarActivity activity;

    /**
     * Created on the constructing thread and used to retry scrolling until layout gives the scroll
     * view a width.
     */
    private final Handler handler;

    private final HorizontalScrollView scrollView;

    private final LinearLayout tabContainer;

    private final LinkedList<Tab> tabs;

    private final TabSelectionListener listener;

    private Tab selectedTab;

    private WordItem selectedItem;

    /**
     * Emptied in place after a rebuild; an empty list makes the next refresh reselect instead of
     * rebuilding.
     */
    private LinkedList<WordItem> items;

    public TabStrip(ActionBarActivity activity, HorizontalScrollView scrollView, TabSelectionListener listener) {
        this.activity = activity;
        this.handler = new Handler();
        this.scrollView = scrollView;
        this.tabContainer = (LinearLayout) scrollView.findViewById(R.id.tabc);
        this.tabs = new LinkedList<Tab>();
        this.listener = listener;
    }

    /**
     * A separator is inflated straight into the container before every tab except the first, so
     * tabs and separators alternate. The tab view is stored with its Tab as tag, which the click
     * handler reads back.
     */
    private void addTab(TabItem tabItem) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (!tabs.isEmpty()) {
            inflater.inflate(R.layout.translation_multiple_tab_sep, tabContainer, true);
        }
        View view = inflater.inflate(R.layout.translation_multiple_tab, tabContainer, false);
        Tab tab = new Tab(tabItem, view);
        view.setTag(tab);
        ((TextView) view.findViewById(R.id.text)).setText(tab.getItem().label);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tab selected = (Tab) v.getTag();
                // Tapping the tab that is already selected only scrolls it into view; tapping
                // another tab selects it and notifies the listener.
                if (selected.view.isSelected()) {
                    scrollToTab(selected);
                } else {
                    selectTab(true, selected);
                }
            }
        });
        tabContainer.addView(view);
        tabs.add(tab);
    }

    /**
     * Asks the scroll view to show a zero-height rect at the tab's left edge, as wide as the tab
     * but never wider than the container.
     */
    private void scrollToTab(Tab tab) {
        scrollView.requestChildRectangleOnScreen(
                tab.view,
                new Rect(0, 0, Math.min(tab.view.getWidth(), tabContainer.getWidth()), 0),
                false
        );
    }

    /**
     * Deselects every tab first, so only one tab is ever marked selected.
     */
    private void selectTab(boolean notify, Tab toBeSelected) {
        for (Tab tab : tabs) {
            tab.view.setSelected(false);
        }
        Tab oldSelected = selectedTab;
        selectedTab = toBeSelected;
        selectedTab.view.setSelected(true);
        handler.post(new Runnable() {
            // Captured when the runnable is posted; a later selection, or clear setting
            // selectedTab to null, makes this pass do nothing.
            private final Tab expected = selectedTab;

            @Override
            public void run() {
                if (expected == selectedTab) {
                    if (scrollView.getVisibility() == View.VISIBLE && scrollView.getWidth() == 0) {
                        // not laid out yet, try again later
                        handler.post(this);
                    } else {
                        scrollToTab(selectedTab);
                    }
                }
            }
        });
        // oldSelected is null on the first selection after a rebuild or clear.
        if (notify) {
            listener.onTabChanged(oldSelected, selectedTab);
        }
    }

    /**
     * Acts only while a tab is selected; every rebuild selects its first tab, so any strip with
     * tabs is cleared.
     */
    public void clear() {
        if (selectedTab != null) {
            selectedTab = null;
            items = null;
            selectedItem = null;
            tabs.clear();
            tabContainer.removeAllViews();
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the word matched by the next refresh without touching items.
     */
    public void setCurrentWord(WordItem word) {
        this.selectedItem = word;
    }

    public void setItems(LinkedList<WordItem> items) {
        this.items = items;
        // An empty list makes getFirst throw NoSuchElementException, so callers must pass null or
        // a non-empty list.
        selectedItem = items == null ? null : items.getFirst();
    }

    public void refresh() {
        if (items == null) {
            clear();
        } else if (items.isEmpty()) {
            // select the tab of the current word
            for (Tab tab : tabs) {
                // A tab matches when both its list index and its word index equal the current
                // word's. For example, a current word at (2, 15) selects the tab holding (2, 15)
                // without notifying the listener; if no tab matches, the strip is cleared.
                if (tab.getItem().getWordItem().getListIndex() == selectedItem.getListIndex()
                        && tab.getItem().getWordItem().getIndex() == selectedItem.getIndex()) {
                    selectTab(false, tab);
                    return;
                }
            }
            clear();
        } else {
            tabs.clear();
            tabContainer.removeAllViews();
            for (WordItem item : items) {
                CharSequence text = BrandSpecs.getInstance().getItemSpan(item, activity, null);
                addTab(new TabItem(item, text));
            }
            // Clears the caller's own list, since setItems stored a reference to it.
            items.clear();
            // The first tab is selected without notifying, because the change comes from new data
            // rather than a click.
            selectTab(false, tabs.getFirst());
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs a tab's data with its inflated view; the view's selected state marks the current tab.
     */
    public static class Tab {
        private final TabItem item;
        private final View view;

        private Tab(TabItem item, View view) {
            this.item = item;
            this.view = view;
        }

        public TabItem getItem() {
            return item;
        }
    }

    /**
     * Holds the word and the label built for it by the brand's getItemSpan.
     */
    public static class TabItem {
        private final WordItem wordItem;
        private final CharSequence label;

        private TabItem(WordItem wordItem, CharSequence label) {
            this.wordItem = wordItem;
            this.label = label;
        }

        public WordItem getWordItem() {
            return wordItem;
        }
    }

    public interface TabSelectionListener {
        void onTabChanged(Tab tabFrom, Tab tabTo);
    }
}
