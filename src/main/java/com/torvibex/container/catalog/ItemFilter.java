/*
 * Collects the items for which matches returns true into a new list, in the collection's iteration
 * order; the input stays unchanged.
 */
package com.torvibex.container.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class ItemFilter<T> {
    public List<T> filter(Collection<T> items) {
        final List<T> result = new ArrayList<>();
        for (T i: items)
            if (matches(i)) {
                result.add(i);
            }
        return result;
    }

    abstract boolean matches(T item);
}
