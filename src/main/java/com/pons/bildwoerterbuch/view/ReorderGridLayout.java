package com.pons.bildwoerterbuch.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of square cells; each child sits in the cell given by its LayoutParams column and row.
 * The number of columns is the largest column used plus one, and the cells share the width.
 */
public class ReorderGridLayout extends ViewGroup {

    public ReorderGridLayout(Context context) {
        super(context);
    }

    /**
     * Marks the child at position as the only selected one; -1 clears the selection.
     */
    public void setSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Asks for a new layout once children were added or removed.
     */
    public void setSizeChanged(boolean changed) {
        if (changed) {
            requestLayout();
        }
    }

    private int getColumnCount() {
        int columns = 1;
        for (int i = 0; i < getChildCount(); i++) {
            columns = Math.max(columns, ((LayoutParams) getChildAt(i).getLayoutParams()).column + 1);
        }
        return columns;
    }

    private int getRowCount() {
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            rows = Math.max(rows, ((LayoutParams) getChildAt(i).getLayoutParams()).row + 1);
        }
        return rows;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = (width - getPaddingLeft() - getPaddingRight()) / getColumnCount();
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(width, resolveSize(getPaddingTop() + getPaddingBottom() + cell * getRowCount(),
                heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / getColumnCount();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + params.column * cell;
            int top = getPaddingTop() + params.row * cell;
            child.layout(left, top, left + cell, top + cell);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams();
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int column;
        public int row;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }
}
