/*
 * Ties TextViews in a container to TabItem definitions and keeps at most one of them selected. The
 * constructor finds each tab's view by its id, binds the label and registers itself as click
 * listener. Both clicks and selectItem change state through setSelectedState, which subclasses
 * such as FlagTabStyler extend. A click also reports the matching item to the TabListener.
 */
package com.evrivo.branding.flagtabs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Group of selectable text tabs
 */
public class TabGroup implements View.OnClickListener {

    private final TabListener listener;
    private final ViewGroup container;
    /**
     * LinkedHashMap keeps the tabs in definition order, so selectItem and onClick visit them in
     * that order.
     */
    private final LinkedHashMap<TextView, TabItem> items;

    public static class TabItem {

        /**
         * The id is both the item's identity and the view id looked up in the container.
         */
        public final int id;
        final String label;

        public TabItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        void bindLabel(TextView button) {
            button.setText(label);
        }

    }

    public interface TabListener {
        public void onTabSelected(TabGroup group, TabItem selectedItem);
    }

    TabGroup(ViewGroup container, ArrayList<TabItem> tabsDef, TabListener listener) {
        this.listener = listener;
        this.container = container;
        this.items = new LinkedHashMap<TextView, TabItem>();
        for (TabItem item : tabsDef) {
            TextView view = (TextView) this.container.findViewById(item.id);
            // Definitions with no matching view are dropped, so they never receive clicks and
            // can't be selected.
            if (view != null) {
                view.setOnClickListener(this);
                item.bindLabel(view);
                items.put(view, item);
            }
        }
    }

    void setSelectedState(TextView v, boolean selected) {
        // The view is touched only when its state actually changes.
        if (v.isSelected() != selected) {
            v.setSelected(selected);
        }
    }

    public void selectItem(TabItem item) {
        for(TextView v : items.keySet()) {
            // Matching is by id, so an item with an id not in the group clears every tab.
            setSelectedState(v, items.get(v).id == item.id);
        }
    }

    @Override
    public void onClick(View v) {
        for(TextView tab : items.keySet()) {
            // The clicked tab is selected and the others are cleared. The listener, which must be
            // non-null, receives the item of the tab whose id equals the clicked view's id.
            setSelectedState(tab, tab.getId() == v.getId());
            if (tab.getId() == v.getId()) {
                listener.onTabSelected(this, items.get(tab));
            }
        }
    }
}
