/*
 * Records a Dictionary's current list id and path at creation so that restore can later bring the
 * dictionary back to that position.
 */
package com.evrivo.core;

import java.util.Arrays;
import java.util.LinkedList;

public class ListPath {

    private final Dictionary dictionary;
    private final int listId;
    private final LinkedList<Integer> path;

    public static ListPath create(final Dictionary dictionary) {
        return new ListPath(dictionary);
    }

    private ListPath(final Dictionary dictionary) {
        this.dictionary = dictionary;
        listId = this.dictionary.getCurrentListId();
        path = this.dictionary.getPathList();
    }

    /**
     * The saved list is selected before the path is cleared and set, so the saved path is applied
     * to the saved list rather than to whichever list is current.
     */
    public void restore() {
        dictionary.selectList(listId);
        dictionary.clearPath();
        dictionary.setPath(path);
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(this.getClass().getSimpleName());
        result.append(" listId:").append(listId);
        result.append(" path:").append(Arrays.toString(path.toArray()));
        return result.toString();
    }
}
