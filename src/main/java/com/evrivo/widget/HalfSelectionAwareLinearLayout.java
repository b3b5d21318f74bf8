/*
 * Adds an extra drawable state to a row while it is half selected. setHalfSelection changes the
 * flag and refreshes the drawable state only when the value really changes.
 */
package com.evrivo.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.evrivo.core.adapter.AdapterViewWrapper;

/**
 * A row that can show a half selection (its drawables get the state_half_selection state).
 */
public class HalfSelectionAwareLinearLayout extends LinearLayout implements AdapterViewWrapper.HalfSelectable {

    private boolean halfSelection;

    public HalfSelectionAwareLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void setHalfSelection(boolean set) {
        if (halfSelection != set) {
            halfSelection = set;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one more slot than needed so mergeDrawableStates has room for the
        // half-selection state.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (halfSelection) {
            mergeDrawableStates(state, stateHalfSelection);
        }
        return state;
    }
}
