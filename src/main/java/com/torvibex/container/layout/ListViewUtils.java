/*
 * Static helpers for Android views: removing or hiding a view found by id, setting visibility on
 * views found by tag, replacing an EditText's text with the cursor at its end, sizing a ListView
 * to its rows, and firing a click. The methods keep no state and do not call one another, except
 * that removeViewById uses removeFromParent.
 */
package com.torvibex.container.layout;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;

public class ListViewUtils {

    /**
     * The id must resolve to a view inside parent that is attached to a ViewGroup, because
     * removeFromParent casts and dereferences the result with no checks.
     */
    public static void removeViewById(int idRes, View parent) {
        View view = parent.findViewById(idRes);
        removeFromParent(view);
    }

    /** Hides the view of that id in parent; it stays in the layout, so it can still be found. */
    public static void adjustView(int idRes, View parent) {
        View view = parent.findViewById(idRes);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first: a view whose tag equals tag gets the visibility and its children are not
     * visited, otherwise every child of a ViewGroup is searched; tag must be non-null because
     * equals is called on it.
     */
    public static void setVisibilityByTag(View parent, String tag, int visibility) {
        if (tag.equals(parent.getTag())) {
            parent.setVisibility(visibility);
        } else if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            int childCount = viewGroup.getChildCount();
            for (int i=0; i<childCount; i++) {
                View child = viewGroup.getChildAt(i);
                setVisibilityByTag(child, tag, visibility);
            }
        }
    }

    public static void setTextKeepCursor(EditText editText, CharSequence text) {
        editText.setText(text);

        Editable etext = editText.getText();
        int position = etext.length();
        // An empty text gets no selection call, so the cursor is left where setText put it.
        if (position > 0) {
            Selection.setSelection(etext, position);
        }
    }

    /**
     * Height is the row count times (row_size in pixels + 1), plus one divider per row; for
     * example 3 rows, row_size 48px and divider 2 give 3 × 49 + 3 × 2 = 153. Because height is an
     * int, each += truncates, so a 48.5px row_size gives 49, then 98. Without an adapter nothing
     * changes.
     */
    public static void fitListViewHeight(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            float dimen = context.getResources().getDimension(R.dimen.row_size) + 1;
            height += dimen;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + (listView.getDividerHeight() * (adapter.getCount()));

        listView.setLayoutParams(params);

        listView.requestLayout();
    }

    public static boolean performClick(View view) {
        return view.callOnClick();
    }

    private static void removeFromParent(View v) {
        // The cast requires the parent to be a ViewGroup.
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.removeView(v);
    }


}
