/*
 * ActionBarBase over the inflated history layout, which must contain the back and forward buttons
 * that the base constructor looks up.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.LayoutInflater;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;

public class HistoryActionBar extends ActionBarBase {

    HistoryActionBar(final ActionBarActivity activity, NavListener navListener) {
        super(activity, LayoutInflater.from(activity).inflate(R.layout.actionbar_in_history, null), navListener);
    }
}
