/*
 * Keeps the navigation drawer's highlighted item and its expanded groups in step with the section
 * of the Activity that hosts the drawer. Expansion state lives in one static set that every
 * controller shares: setGroupExpanded records a group's state, and expandSelectedGroups reapplies
 * it to a drawer list. The selection methods read the section from the host Activity, which must
 * implement DrawerHost, and resolve it to a DrawerItem through the controller's adapter. They
 * write the result to both controller.selectedItem and the adapter. In each of them a null section
 * clears controller.selectedItem and returns false, and selectOrLoadDefault handles three sections
 * itself and hands every other one to selectDefaultItem.
 */
package com.torvibex.container.navigation;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.NavDrawerController.DrawerHost;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.HashSet;

public class ItemSelector {

    /**
     * Static, so the recorded groups outlive any single drawer or Activity and are shared by all
     * of them. It holds types rather than positions, and expandSelectedGroups translates each type
     * to a position in the current adapter.
     */
    private static final HashSet<ProductType> expandedGroups = new HashSet<ProductType>();

    static void expandSelectedGroups(final NavDrawerController controller) {
        // Iterates over the enum rather than over the set, so groups are expanded in enum
        // declaration order. Each recorded type is looked up in this controller's adapter.
        for (ProductType type : ProductType.values()) {
            if (expandedGroups.contains(type)) {
                final int pos = controller.drawerAdapter.getGroupPosition(type);
                // A negative position is skipped.
                if (pos >= 0) {
                    controller.drawerList.expandGroup(pos);
                }
            }
        }
    }

    /**
     * Called with a group's new state. Adding and removing are idempotent, so repeated expand or
     * collapse events for one type leave one entry or none.
     */
    static void setGroupExpanded(boolean expanded, DrawerItem d) {
        if (expanded) {
            expandedGroups.add(d.type);
        } else {
            expandedGroups.remove(d.type);
        }
    }

    /**
     * Selects the navigation drawer item matching the section of the current Activity
     *
     * @return true if a matching item was found and selected
     */
    static boolean selectDefaultItem(final NavDrawerController controller) {
        // Throws ClassCastException if the controller's activity does not implement DrawerHost.
        // The same cast is made in every selection method here.
        final ProductType type = ((DrawerHost) controller.activity).getCurrentSection();
        if (type == null) {
            // no section for the current Activity
            controller.selectedItem = null;
            return false;
        }
        DrawerItem groupItem = null;
        switch (type) {
            // This section highlights the group row itself.
            case MY_DICTIONARIES:
                groupItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(type));
                break;
            // For a product page, the child of the MY_DICTIONARIES group whose product equals the
            // current product is chosen. If no child matches, groupItem stays null and the method
            // returns false without touching the selection.
            case MY_DICTIONARIES_PRODUCT: {
                final Product2 product = LaunchApplication.getCurrentProduct();
                final DrawerAdapter adapter = controller.drawerAdapter;
                int groupPosition = controller.drawerAdapter.getGroupPosition(ProductType.MY_DICTIONARIES);
                final DrawerItem myDictionaries = adapter.getGroupItem(groupPosition);
                final int childCount = myDictionaries.children.size();
                for (int i = 0; i < childCount; i++) {
                    final DrawerItem child = myDictionaries.children.get(i);
                    if (product.equals(child.getProduct())) {
                        groupItem = controller.drawerAdapter.getChildItem(groupPosition, i);
                        break;
                    }
                }
                break;
            }
            // The spell game shown as a product is searched for in the same MY_DICTIONARIES group
            // and matched against the current product.
            case SPELLING_GAME_AS_PRODUCT: {
                final Product2 product = LaunchApplication.getCurrentProduct();
                final DrawerAdapter adapter = controller.drawerAdapter;
                int groupPosition = controller.drawerAdapter.getGroupPosition(ProductType.MY_DICTIONARIES);
                final DrawerItem products = adapter.getGroupItem(groupPosition);
                final int count = products.children.size();
                for (int i = 0; i < count; i++) {
                    final DrawerItem child = products.children.get(i);
                    if (product.equals(child.getProduct())) {
                        groupItem = controller.drawerAdapter.getChildItem(groupPosition, i);
                        break;
                    }
                }
                break;
            }
            // In free mode nothing is selected and false is returned. Without the catalog filter
            // menu, the FIND_DICTIONARY group row is selected directly, but groupItem stays null,
            // so the method still returns false. With the menu, the child whose product equals the
            // current filter type is selected at the end.
            case FIND_DICTIONARY_STATE: {
                if (!AppSettings.isFreeMode()) {
                    if (!BrandSpecs.getInstance().isCatalogFilterMenuEnabled()) {
                        // mark the "Find Dictionary" group itself
                        controller.drawerAdapter.setSelected(controller.selectedItem = controller.drawerAdapter.getGroupItem(
                                controller.drawerAdapter.getGroupPosition(ProductType.FIND_DICTIONARY)));
                    } else {
                        // look for the child matching the current catalog filter
                        final CatalogFilter.CatalogFilterType filter = CatalogFilter.getInstance().getFilter();
                        final DrawerAdapter adapter = controller.drawerAdapter;
                        int groupPosition = controller.drawerAdapter.getGroupPosition(ProductType.FIND_DICTIONARY);
                        final DrawerItem findDictionary = adapter.getGroupItem(groupPosition);
                        final int count = findDictionary.children.size();
                        for (int i = 0; i < count; i++) {
                            final DrawerItem child = findDictionary.children.get(i);
                            if (filter.equals(child.getProduct())) {
                                groupItem = controller.drawerAdapter.getChildItem(groupPosition, i);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // SETTINGS and WISSENSWERTES select their group row directly and leave groupItem null.
            // The call therefore reports false although the selection has changed.
            case SETTINGS:
                controller.drawerAdapter.setSelected(controller.selectedItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(type)));
                break;
            case WISSENSWERTES:
                controller.drawerAdapter.setSelected(controller.selectedItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(type)));
                break;
            // Any other section is resolved by getItemByType. A null result returns false and
            // keeps the previous selection.
            default:
                groupItem = controller.drawerAdapter.getItemByType(type);
                break;
        }

        if (groupItem == null) {
            return false;
        }

        // Assigning inside the call keeps controller.selectedItem and the adapter's highlight on
        // the same item.
        controller.drawerAdapter.setSelected(controller.selectedItem = groupItem);
        return true;
    }

    /**
     * Only sets cursor at given item without any effects and without loading
     * default item
     *
     * @return true if selection is set, false otherwise
     */
    public static boolean selectItemForMenu(final NavDrawerController controller) {
        final ProductType type = ((DrawerHost) controller.activity).getCurrentSection();
        // Unlike selectDefaultItem, this first requires getItemByType to find the section. A
        // section the adapter does not list clears controller.selectedItem before any group lookup
        // is made.
        if (type == null || controller.drawerAdapter.getItemByType(type) == null) {
            // there is no matching section for the Activity
            controller.selectedItem = null;
            return false;
        } else {
            DrawerItem groupItem = null;
            switch (type) {
                // Product pages and the manage screen highlight the group row found by the section
                // type itself, not a child.
                case MY_DICTIONARIES_PRODUCT:
                case MY_DICTIONARIES_MANAGE:
                    groupItem = controller.drawerAdapter.getGroupItem(
                            controller.drawerAdapter.getGroupPosition(type));
                    break;
                default:
                    groupItem = controller.drawerAdapter.getItemByType(type);
                    break;
            }
            if (groupItem == null) {
                return false;
            }

            controller.drawerAdapter.setSelected(controller.selectedItem = groupItem);
            return true;
        }
    }

    /**
     * Selects the group of the current section, or falls back to the default
     * item selection
     *
     * @return true in case of success, false otherwise
     */
    public static boolean selectOrLoadDefault(final NavDrawerController controller) {
        final ProductType type = ((DrawerHost) controller.activity).getCurrentSection();
        if (type == null) {
            // no section for the current Activity
            controller.selectedItem = null;
            return false;
        }
        final DrawerItem groupItem;
        switch (type) {
            // These three sections select their group row and return true without checking what
            // getGroupItem returned.
            case MY_DICTIONARIES_PRODUCT: {
                groupItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(type));
                controller.drawerAdapter.setSelected(controller.selectedItem = groupItem);
                return true;
            }
            case HISTORY:
                groupItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(ProductType.HISTORY));
                controller.drawerAdapter.setSelected(controller.selectedItem = groupItem);
                return true;
            case FAVORITES:
                groupItem = controller.drawerAdapter.getGroupItem(
                        controller.drawerAdapter.getGroupPosition(ProductType.FAVORITES));
                controller.drawerAdapter.setSelected(controller.selectedItem = groupItem);
                return true;
            default:
                // Every other section goes through the full default selection logic.
                return selectDefaultItem(controller);
        }

    }

    /**
     * Try to select the item
     *
     * @return true in case of success, false otherwise
     */
    public static boolean trySelect(final NavDrawerController controller) {
        //Check if game dialogs is visible
        if (GameDialogs.isShowing((FragmentActivity) controller.activity)) {
            // While a game dialog is showing, nothing is changed, including
            // controller.selectedItem.
            return false;
        }

        final ProductType type = ((DrawerHost) controller.activity).getCurrentSection();
        if (type == null) {
            // no section for the current Activity
            controller.selectedItem = null;
            return false;
        }
        // Starts true and only the catch turns it false. Any IllegalStateException raised in the
        // switch therefore yields false and a log entry instead of propagating.
        boolean selectedProperly = true;
        try {
            final int groupPosition;
            final DrawerItem answ;
            switch (type) {
                // select the group
                case MY_DICTIONARIES_MANAGE:
                case MY_DICTIONARIES_PRODUCT:
                case INFO_NEWS:
                    groupPosition = controller.drawerAdapter.getGroupPosition(type);
                    // A negative group position is turned into an exception, so the shared catch
                    // treats it like a missing item.
                    if (groupPosition < 0) {
                        throw new IllegalStateException("Group position < 0");
                    } else {
                        answ = controller.drawerAdapter.getGroupItem(groupPosition);
                        controller.drawerAdapter.setSelected(controller.selectedItem = answ);
                        break;
                    }
                default: {
                    answ = controller.drawerAdapter.getItemByType(type);
                    if (answ == null) {
                        throw new IllegalStateException("ChildItem == null");
                    } else {
                        controller.drawerAdapter.setSelected(controller.selectedItem = answ);
                    }
                }
            }
        } catch (IllegalStateException ex) {
            // type is known to be non-null here, so building the log message cannot fail on it.
            Log.e("shdd", "Select.trySelectOLDAE; type:" + type.toString() + " d.activity:" + controller.activity.toString() + " d.adapter:" + controller.drawerAdapter.toString());
            selectedProperly = false;
            ex.printStackTrace();
        }
        return selectedProperly;
    }
}
