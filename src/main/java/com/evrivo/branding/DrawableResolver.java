package com.evrivo.branding;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Drawables for brand list rows.
 */
public class DrawableResolver {

    public static class StateFactory {

        /**
         * Pressed and activated rows take the list selection drawables, as in the word lists; in
         * every other state the row shows defaultDrawable.
         */
        public static Drawable create(Drawable defaultDrawable) {
            Resources resources = LaunchApplication.getAppResources();
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    resources.getDrawable(R.drawable.list_item_interactive));
            drawable.addState(new int[]{android.R.attr.state_activated},
                    resources.getDrawable(R.color.list_item_sel_full));
            drawable.addState(StateSet.WILD_CARD, defaultDrawable);
            return drawable;
        }
    }
}
