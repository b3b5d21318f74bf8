/*
 * Handles taps, expansion and collapse in the drawer's ExpandableListView for the given adapter.
 * Tapping a group that has children is left to the list, which expands or collapses it, and each
 * change of expansion is reported to ItemSelector. Every other tap goes through select, which
 * shows a dialog or starts a navigation for the entry and then closes the drawer.
 */
package com.torvibex.container.navigation;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;

import com.torvibex.container.GameDialogs;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.CatalogFilter;

/**
 * Taps in the drawer: a group with children opens or closes, any other entry is selected and its
 * screen opened once the drawer has closed.
 */
public class DrawerItemClickListener implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener {
    private final NavDrawerController controller;
    private final ExpandableListView list;
    private final DrawerAdapter adapter;

    public DrawerItemClickListener(NavDrawerController controller, ExpandableListView list, DrawerAdapter adapter) {
        this.controller = controller;
        this.list = list;
        this.adapter = adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        final DrawerItem item = adapter.getGroupItem(groupPosition);
        if (item.hasChildren()) {
            // Returning false lets the list expand or collapse the group itself; returning true
            // below consumes the tap.
            return false;
        }
        select(item);
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Reports the new state together with the group's item rather than its position.
        ItemSelector.setGroupExpanded(true, adapter.getGroupItem(groupPosition));
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        ItemSelector.setGroupExpanded(false, adapter.getGroupItem(groupPosition));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        select(adapter.getChildItem(groupPosition, childPosition));
        return true;
    }

    private void select(DrawerItem item) {
        // The serial entry, login and restore branches leave the highlight where it was; only the
        // catalogue branch and default update selectedItem and the adapter together.
        switch (item.type) {
            case FIND_DICTIONARY_SERIAL:
                GameDialogs.showEnterCode(controller.activity);
                break;
            case IVS_LOGIN: {
                // The extra tells whether an account is available: then its actions, else the login.
                final Dialog dialog = Boolean.TRUE.equals(item.getProduct())
                        ? AccountManager.getInstance().createActionDialog(controller.activity)
                        : AccountManager.getInstance().createAccountDialog(controller.activity);
                if (dialog != null) {
                    dialog.show();
                }
                break;
            }
            case MY_DICTIONARIES_RESTORE:
                // The restore action carries no extra, so null is passed.
                MenuNavigator.runOrDeferAction(controller, controller.activity, item.type, null);
                break;
            // With a product this case falls through to default and is opened like any other
            // entry.
            case FIND_DICTIONARY:
                if (item.getProduct() == null) {
                    // Without a product the group stands for the whole catalogue.
                    adapter.setSelected(controller.selectedItem = item);
                    MenuNavigator.runOrDeferAction(controller, controller.activity, ProductType.FIND_DICTIONARY_STATE,
                            CatalogFilter.CatalogFilterType.ALL);
                    break;
                }
            default:
                adapter.setSelected(controller.selectedItem = item);
                MenuNavigator.runOrDeferAction(controller, controller.activity, item.type, item.getProduct());
                break;
        }
        // Runs after every branch, including the ones that only show a dialog.
        controller.drawer.closeDrawer(list);
    }
}
