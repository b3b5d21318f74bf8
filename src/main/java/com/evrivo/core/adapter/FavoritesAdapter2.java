/*
 * Favorites adapter whose rows are built through createDelayedSlot and bound through the brand
 * specs with this adapter's item listener.
 */
package com.evrivo.core.adapter;

import android.database.Cursor;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

public class FavoritesAdapter2 extends FavoritesAdapter {

    public FavoritesAdapter2(ActionBarActivity activity, Dictionary d, Cursor cursor, FavoritesActivity.SortOrder order) {
        super(activity, d, cursor, order);
    }

    @Override
    public View getItemView(int position, WordItem wordItem, View convertView) {
        // convertView is not passed on; each call asks createDelayedSlot for a slot for this
        // position and item.
        return createDelayedSlot(inflater.getContext(), position, wordItem);
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem wordItem) {
        BrandSpecs.getInstance().bindWordItem(holder, wordItem, getItemListener(), dictionary);
    }
}
