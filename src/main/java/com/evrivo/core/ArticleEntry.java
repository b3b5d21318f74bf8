/*
 * Holds one entry of a result list: the title, index and direction flag are fixed by the
 * package-private constructor, while public mutable fields for selection, word items, morphology
 * and match positions are filled in by other code after creation. The entry and its nested
 * MorphoForm are Serializable, together with the arrays the entry references.
 */
package com.evrivo.core;

import com.evrivo.morphology.MorphologyInfo;

import java.io.Serializable;

/**
 * Статья в списке результатов.
 */
public class ArticleEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean selected;

    public final String title;
    public final int index;
    public final boolean forward;
    boolean flagged;
    public WordItem[] wordItems;
    public int selectedIndex = -1;
    public MorphologyInfo[] morphology;
    /**
     * Positions of the base forms of the title found in the list.
     */
    public MorphoForm[] morphoForms;
    public boolean hasExactMatch;
    /**
     * exactIndex and nearestIndex, like selectedIndex, start at -1, below any valid array
     * position, until other code assigns them.
     */
    public int exactIndex = -1;
    public int nearestIndex = -1;

    ArticleEntry(final String title, final int index, final boolean isForward) {
        this.title = title;
        this.index = index;
        this.forward = isForward;
    }

    public MorphologyInfo[] getMorphology() {
        return morphology;
    }

    public static class MorphoForm implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int index;

        MorphoForm(final int index) {
            this.index = index;
        }
    }

}
