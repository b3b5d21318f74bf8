package com.evrivo.translation;

import java.util.ArrayList;
import java.util.List;

/**
 * Back and forward list of the items shown, the current one at the cursor. push records an item
 * being shown: it drops the items ahead of the cursor and becomes the current one. The item shown
 * after previous() or next() only takes the place of the one moved to.
 */
public class History<T> {

    private final List<T> items = new ArrayList<T>();
    private int cursor = -1;
    private boolean moving;

    public synchronized void push(T item) {
        if (moving) {
            moving = false;
            items.set(cursor, item);
            return;
        }
        while (items.size() > cursor + 1) {
            items.remove(items.size() - 1);
        }
        items.add(item);
        cursor = items.size() - 1;
    }

    /**
     * The item before the current one, which becomes current; null at the start.
     */
    public synchronized T previous() {
        if (!hasBack()) {
            return null;
        }
        moving = true;
        return items.get(--cursor);
    }

    /**
     * The item after the current one, which becomes current; null at the end.
     */
    public synchronized T next() {
        if (!hasForward()) {
            return null;
        }
        moving = true;
        return items.get(++cursor);
    }

    public synchronized boolean hasBack() {
        return cursor > 0;
    }

    public synchronized boolean hasForward() {
        return cursor < items.size() - 1;
    }

    public synchronized void clear() {
        items.clear();
        cursor = -1;
        moving = false;
    }
}
