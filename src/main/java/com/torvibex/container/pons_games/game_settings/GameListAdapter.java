/*
 * List adapter that shows the names of the five games, one cell per name, in the order the
 * activity supplies them. It reuses cells, enlarges the text and adjusts the margins and lock icon
 * size on tablets. When the current product is neither purchased nor subscribed, every game after
 * the first shows a lock icon.
 */
package com.torvibex.container.pons_games.game_settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;

class GameListAdapter extends BaseAdapter{

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<String> names;

     /**
      * The names list is kept by reference, and its order must match the order the activity uses
      * to pick game classes.
      */
     GameListAdapter(Context context, ArrayList<String> names) {
         this.context = context;
         this.names = names;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getName(int index) {
        return names.get(index);
    }

    @Override
    public int getCount() {
        return names.size();
    }
    @Override
    public Object getItem(int i) {
        return getName(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only inflates when there is no cell to reuse, so every setting below is applied again to
        // recycled cells.
        if (view == null) {
            view = inflater.inflate(R.layout.settings_games_change_cell, viewGroup, false);
        }

        ((TextView) view.findViewById(R.id.game_name)).setText(names.get(i));

        // The casts assume both views sit directly inside a LinearLayout in the cell layout.
        LinearLayout.LayoutParams layoutParamsName = (LinearLayout.LayoutParams)view.findViewById(R.id.game_name).getLayoutParams();
        LinearLayout.LayoutParams layoutParamsLock = (LinearLayout.LayoutParams)view.findViewById(R.id.game_status).getLayoutParams();
        // Tablets get 25sp text and dimension-based margins and lock size. Phones get 15sp text
        // and keep the layout's own sizes.
        if (DeviceUtils.isTablet()) {
            ((TextView) view.findViewById(R.id.game_name)).setTextSize(25);
            layoutParamsName.topMargin = (int)context.getResources().getDimension(R.dimen.games_padding);
            layoutParamsName.bottomMargin = (int)context.getResources().getDimension(R.dimen.games_padding);
            layoutParamsLock.width = (int)context.getResources().getDimension(R.dimen.games_lock_icon_size);
            layoutParamsLock.height = (int)context.getResources().getDimension(R.dimen.games_lock_icon_size);
        } else {
            ((TextView) view.findViewById(R.id.game_name)).setTextSize(15);
        }

        // Only the first game is free. Its status background is cleared with resource 0, and every
        // other row gets the lock. When the product is bought, the status background is not
        // touched.
        if(!LaunchApplication.getCurrentProduct().isPurchased() && !LaunchApplication.getCurrentProduct().isSubscribed()){
            if(i == 0) {
                view.findViewById(R.id.game_status).setBackgroundResource(0);
            }
            else {
                view.findViewById(R.id.game_status).setBackgroundResource(R.drawable.icon_lock);
            }
            }

        return view;
    }
}
