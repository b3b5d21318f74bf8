package com.torvibex.container.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the navigation drawer: its type, an optional extra (a product, a catalogue filter,
 * a list index ...), an optional icon and label, and its children.
 */
public class DrawerItem {
    public final ProductType type;
    public final List<DrawerItem> children = new ArrayList<>();
    public final Integer icon;
    public final CharSequence label;
    public CharSequence subtitle;
    private Object extra;

    public DrawerItem(ProductType type) {
        this(type, null, null, null);
    }

    public DrawerItem(ProductType type, Object extra) {
        this(type, null, null, extra);
    }

    public DrawerItem(ProductType type, Integer icon, CharSequence label) {
        this(type, icon, label, null);
    }

    /** An entry of a list: the index is its extra. */
    public DrawerItem(ProductType type, Integer icon, CharSequence label, int index) {
        this(type, icon, label, (Object) index);
    }

    private DrawerItem(ProductType type, Integer icon, CharSequence label, Object extra) {
        this.type = type;
        this.icon = icon;
        this.label = label;
        this.extra = extra;
    }

    /** Adds the child and returns this item, so that calls chain. */
    public DrawerItem addChild(DrawerItem child) {
        children.add(child);
        return this;
    }

    public DrawerItem addChildren(List<DrawerItem> items) {
        children.addAll(items);
        return this;
    }

    public DrawerItem insertChild(int position, DrawerItem child) {
        children.add(position, child);
        return this;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** The extra of the entry: a product, a catalogue filter, a list index ... */
    public Object getProduct() {
        return extra;
    }

    public DrawerItem setProduct(Object extra) {
        this.extra = extra;
        return this;
    }
}
