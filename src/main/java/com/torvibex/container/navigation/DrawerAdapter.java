/*
 * Feeds an ExpandableListView from a list of DrawerItem groups and their children, and draws each
 * row from the item's label, extra and type. One selected item, compared by identity, gets a
 * highlighted background; setSelected stores it and asks the list to redraw. Lookups by
 * ProductType search both groups and children, so callers can find entries without knowing
 * positions. The constructor keeps the caller's list itself, so changes the caller makes to it
 * reach this adapter.
 */
package com.torvibex.container.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;

/**
 * The drawer's groups and their children, with one item selected.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {
    private final ArrayList<DrawerItem> groups;
    /**
     * The highlighted item; null highlights nothing.
     */
    private DrawerItem selected;

    public DrawerAdapter(NavDrawerController controller, ArrayList<DrawerItem> groups) {
        this.groups = groups;
    }

    /** Position of the group of that type, or of the group holding a child of that type; -1 if none. */
    public int getGroupPosition(ProductType type) {
        // All groups are searched before any children: with groups [INFO holding a HISTORY child,
        // HISTORY], the answer for HISTORY is 1, not 0.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).type == type) {
                return i;
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            for (DrawerItem child : groups.get(i).children) {
                if (child.type == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first group or child of that type, or null. */
    public DrawerItem getItemByType(ProductType type) {
        // Each group is checked together with its children before moving to the next group: with
        // groups [INFO holding a HISTORY child, HISTORY], this returns that child, whereas
        // getGroupPosition answers 1.
        for (DrawerItem group : groups) {
            if (group.type == type) {
                return group;
            }
            for (DrawerItem child : group.children) {
                if (child.type == type) {
                    return child;
                }
            }
        }
        return null;
    }

    public boolean containsAny(ProductType... types) {
        // Returns true at the first type found; with no types given the answer is false.
        for (ProductType type : types) {
            if (getItemByType(type) != null) {
                return true;
            }
        }
        return false;
    }

    public void setSelected(DrawerItem item) {
        // The redraw is needed because each row's background is computed from selected when the
        // row is bound.
        selected = item;
        notifyDataSetChanged();
    }

    public DrawerItem getGroupItem(int groupPosition) {
        // Negative positions, such as the -1 from getGroupPosition, give null; a position past the
        // end throws IndexOutOfBoundsException.
        return groupPosition < 0 ? null : groups.get(groupPosition);
    }

    public DrawerItem getChildItem(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so child ids repeat between groups; hasStableIds returning
        // false tells the list not to rely on them.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** Row background of a group: marked when selected. */
    public int getGroupBackgroundId(DrawerItem item) {
        // Uses an identity comparison, so an equal but distinct DrawerItem is not marked.
        return item == selected ? R.color.action_mode_item_checked : R.drawable.transparent;
    }

    public int getChildBackgroundId(DrawerItem item) {
        return getGroupBackgroundId(item);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final DrawerItem item = getGroupItem(groupPosition);
        // Recycled rows are reused, so the background below is set again on every bind to clear
        // any old highlight.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_group_item, parent, false);
        bindRow(row, (TextView) row.findViewById(R.id.drawer_group_item_title),
                (ImageView) row.findViewById(R.id.drawer_group_item_icon), item);
        row.setBackgroundResource(getGroupBackgroundId(item));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final DrawerItem item = getChildItem(groupPosition, childPosition);
        final View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_child_item, parent, false);
        bindRow(row, (TextView) row.findViewById(R.id.drawer_child_item_title),
                (ImageView) row.findViewById(R.id.drawer_child_item_icon), item);
        row.setBackgroundResource(getChildBackgroundId(item));
        return row;
    }

    private void bindRow(View row, TextView title, ImageView icon, DrawerItem item) {
        final Context context = row.getContext();
        final Object extra = item.getProduct();
        // Title precedence: the explicit label, then the product's title, the catalogue filter's
        // status label, the logout text, and last the type's title, which is null when no drawer_
        // string exists.
        CharSequence text = item.label;
        if (text == null && extra instanceof Product2) {
            text = ((Product2) extra).getTitle();
        } else if (text == null && extra instanceof CatalogFilter.CatalogFilterType) {
            text = BrandSpecs.getInstance().getStatusLabel(context, (CatalogFilter.CatalogFilterType) extra);
        } else if (text == null && Boolean.TRUE.equals(extra)) {
            // the sign-in row of an account signed in: sign out, with the stored login
            text = ResourceHelper.getFormattedString("drawer_ivs_logout", PrefsFile.BuyState.getPreferences().getString("user_login", ""));
        } else if (text == null) {
            text = item.type.getTitle();
        }
        title.setText(text);
        // Icon precedence: the explicit icon, then the product's image, then the type's drawable,
        // which is 0 when the type names none.
        final int iconRes = item.icon != null ? item.icon
                : extra instanceof Product2 ? ((Product2) extra).getImageRes(context.getResources(), context.getPackageName())
                : item.type.getIcon();
        // Rows whose layout has no icon view skip the icon entirely.
        if (icon != null) {
            icon.setImageResource(iconRes);
            // A resource id of 0 hides the icon with GONE, so no empty space is left for it.
            icon.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
        }
        NavDrawerController.styleHeader(row, title, context);
    }
}
