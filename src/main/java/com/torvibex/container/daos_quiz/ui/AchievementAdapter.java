/*
 * Binds a list of AchievementItem records to rows of an achievement list, one achievement_item
 * view per position. getView picks a rosette image pair from the item's achievement type. A
 * received item gets the coloured image and a brand-coloured name, any other item the grey image
 * and a grey name. The list can be swapped through setItems, and getCount, getItem and getView all
 * read whichever list is current.
 */
package com.torvibex.container.daos_quiz.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;

import java.util.List;

class AchievementAdapter extends BaseAdapter {
    private List<AchievementItem> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Image pair chosen for the row being bound; kept in fields, so the values carry over from one
     * getView call to the next.
     */
    private int greyImageRes;
    private int imageRes;

    public AchievementAdapter(final Context context, final List<AchievementItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AchievementItem getAchievement(int position) {
        return items.get(position);
    }

    /**
     * Only replaces the reference; rows already on screen keep their content until the list view
     * asks for views again.
     */
    public void setItems(List<AchievementItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAchievement(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a null convertView is inflated; a recycled row is reused and its image and name are
        // overwritten below.
        if (v == null) {
            v = inflater.inflate(R.layout.achievement_item, parent, false);
        }
        AchievementItem achievementItem = getAchievement(position);

        // Types other than 0 and 1 match neither branch and keep the pair left by the previously
        // bound row, or 0 if no row of type 0 or 1 was bound yet.
        if (achievementItem.getAchType() == 0) {
            imageRes = R.drawable.mortarboard_rosette;
            greyImageRes = R.drawable.mortarboard_rosette_grey;
        } else if (achievementItem.getAchType() == 1) {
            imageRes = R.drawable.wand_rosette;
            greyImageRes = R.drawable.wand_rosette_grey;
        }

        ImageView imageView = (ImageView) v.findViewById(R.id.achievement_image);
        imageView.setImageResource(achievementItem.isReceived() ? imageRes : greyImageRes);

        TextView txtName = (TextView) v.findViewById(R.id.achievement_name);
        txtName.setTextColor(achievementItem.isReceived() ? context.getResources().getColorStateList(R.color.brand_color_primary) : context.getResources().getColorStateList(R.color.quiz_text_gray));
        txtName.setText(achievementItem.getName());
        
        return v;
    }
}
