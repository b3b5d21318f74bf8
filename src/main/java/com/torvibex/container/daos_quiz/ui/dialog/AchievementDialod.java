/*
 * Shows a list of achievement items one at a time in a modal dialog, each with an image chosen by
 * achievement type and the item's name. setItems supplies the list and can run before or after the
 * view exists, because refresh runs at once only while the dialog is visible and onResume
 * refreshes otherwise. Each OK click moves to the next item, and the click after the last one
 * clears the list and dismisses the dialog.
 */
package com.torvibex.container.daos_quiz.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;

import java.util.List;

public class AchievementDialod extends DialogFragment implements View.OnClickListener {

    private int index;
    private List<AchievementItem> items;
    private AchievementItem currentItem;
    private ImageView achievementImage;
    private TextView achievementText;

    private void refresh() {
        // An achType of 0 shows the mortarboard rosette; any other value shows the wand one.
        achievementImage.setImageResource(currentItem.getAchType() == 0 ? R.drawable.mortarboard_rosette : R.drawable.wand_rosette);
        achievementText.setText(currentItem.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentItem == null) {
            // The list is not kept when the system recreates the fragment, so there is nothing to show.
            dismiss();
            return;
        }
        refresh();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        final View v = inflater.inflate( R.layout.achievement_dialog, null );
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        v.findViewById( R.id.ok ).setOnClickListener(this);
        index = 0;

        achievementImage = (ImageView)v.findViewById(R.id.achievement_image);
        achievementText  = (TextView)v.findViewById(R.id.achievement_text);

        return v;
    }

    /**
     * The list must not be empty, since items.get(0) throws on an empty list. The list is kept by
     * reference, so the clear in onClick empties the caller's list.
     */
    public void setItems(List<AchievementItem> items) {
        index = 0;
        this.items = items;
        currentItem = items.get(index);
        if (isVisible()) refresh();
    }

    // Steps to the next achievement; after the last one the list is cleared and the dialog closed.
    @Override
    public void onClick(View v) {
        // With three items, clicks move index to 1 and then 2 and refresh each time. The third
        // click makes index 3, which equals the size, so the list is cleared and the dialog
        // dismissed.
        index++;
        if (items.size() > index) {
            currentItem = items.get(index);
            refresh();
        } else {
            items.clear();
            dismiss();
        }
    }
}
