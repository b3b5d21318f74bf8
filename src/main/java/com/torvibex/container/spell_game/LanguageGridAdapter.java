/*
 * Adapts a list of language codes to a grid of flag images. Each cell looks up its drawable by the
 * name "flag_" plus the code. On every getView, the cell asks isAvailable whether the current
 * product has a catalogue item for that language that GameCompatibility supports, and dims the
 * cell if not.
 */
package com.torvibex.container.spell_game;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;

/**
 * The flags of the spelling game's languages; a language whose game data is not on the device is
 * dimmed.
 */
public class LanguageGridAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<String> codes;

    public LanguageGridAdapter(Activity activity, ArrayList<String> codes) {
        this.activity = activity;
        this.codes = codes;
    }

    /** The game data of the product (or its parent) for the language of the position is on the device. */
    public boolean isAvailable(int position) {
        // Positions outside the list give false instead of throwing; getItem has no such guard.
        CatalogItem item = position >= 0 && position < codes.size()
                ? Product2.findForLanguage(LaunchApplication.getCurrentProduct(), codes.get(position)) : null;
        return item != null && GameCompatibility.isItemSupported(activity, item);
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public String getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; anything else gets a fresh cell.
        ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_item_langs);
        // The square cell is the icon width plus the padding on both sides, e.g. a 48 px icon with
        // 8 px padding gives 64 px.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.lang_subicon_width_grid) + 2 * padding;
        cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
        cell.setPadding(padding, padding, padding, padding);
        cell.setImageResource(activity.getResources().getIdentifier("flag_" + codes.get(position), "drawable", activity.getPackageName()));
        // Unavailable languages are drawn at 30 % opacity but are still listed and clickable
        // through the grid.
        cell.setAlpha(isAvailable(position) ? 1.0f : 0.3f);
        return cell;
    }
}
