/*
 * Builds the two-flag switch button drawable for a dictionary's current list. FlagLayerBuilder
 * loads the flags_switch_button layer list and mutates it. It then puts the source-language flag
 * into the flag_from layer and the target-language flag into flag_to. DefaultFlagSwitchFactory
 * does the same with the layers swapped. Subclasses of the abstract factory report a DrawableKind,
 * which usesRegularStyle tests, and createDrawable always uses the unswapped FlagLayerBuilder.
 */
package com.evrivo.branding.flagtabs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.core.Dictionary;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.EnumSet;

/**
* Builds the flag switch button drawable for a dictionary
*/
public abstract class FlagSwitchFactory {

    public static class FlagLayerBuilder {

        final Dictionary dictionary;
        final Resources resources;

        public FlagLayerBuilder(Dictionary dictionary, Resources resources) {
            this.dictionary = dictionary;
            this.resources = resources;
        }


        public Drawable buildDrawable()  {
            // The cast expects a layer list; if the resource were another drawable type, the cast
            // would throw before the null check runs.
            LayerDrawable drawable = (LayerDrawable) resources.getDrawable(R.drawable.flags_switch_button);
            if (drawable == null) {
                throw new IllegalStateException("There should be LayerDrawable object");
            }

            // Drawables loaded from one resource share constant state on Android, so mutating
            // first keeps the layer replacements local to this instance.
            drawable = (LayerDrawable) drawable.mutate();

            // true selects the from-language and false the to-language, so the from flag lands in
            // flag_from and the to flag in flag_to.
            drawable.setDrawableByLayerId(R.id.flag_from, getFlagDrawable(resources, dictionary, true));
            drawable.setDrawableByLayerId(R.id.flag_to, getFlagDrawable(resources, dictionary, false));

            return drawable;
        }

        /**
         * forLabelAlso picks which ListInfo value is passed to the flag lookup: getLanguageFrom() when
         * true, getLanguageTo() when false.
         */
        protected Drawable getFlagDrawable(Resources resources, Dictionary dict, boolean forLabelAlso) {
            ListInfo listInfo = dict.getCurrentListInfo();
            // Flags follow whichever list is current when this runs. The language value is
            // byte-swapped through DictionaryUtils before ResourceHelper maps it to a flag
            // resource id.
            return resources.getDrawable(ResourceHelper.getFlagResourceId(resources, DictionaryUtils.swapByteOrder(forLabelAlso ? listInfo.getLanguageFrom() : listInfo.getLanguageTo())));
        }

    }

    public static class DefaultFlagSwitchFactory extends FlagLayerBuilder {

        public DefaultFlagSwitchFactory(Dictionary dictionary, Resources resources) {
            super(dictionary, resources);
        }

        @Override
        public Drawable buildDrawable()  {
            LayerDrawable drawable = (LayerDrawable) resources.getDrawable(R.drawable.flags_switch_button);
            if (drawable == null) {
                throw new IllegalStateException("There should be LayerDrawable object");
            }

            drawable = (LayerDrawable) drawable.mutate();

            // The reverse of FlagLayerBuilder: the from-language flag goes into flag_to and the
            // to-language flag into flag_from.
            drawable.setDrawableByLayerId(R.id.flag_to, getFlagDrawable(resources, dictionary, true));
            drawable.setDrawableByLayerId(R.id.flag_from, getFlagDrawable(resources, dictionary, false));

            return drawable;
        }

    }

    abstract public DrawableKind getKind();

    public boolean usesRegularStyle() {
        // True for REGULAR and REGULAR_CUSTOM_DRAWABLE, false for AB_CUSTOM_VIEW.
        return EnumSet.of(DrawableKind.REGULAR_CUSTOM_DRAWABLE, DrawableKind.REGULAR).contains(getKind());
    }

    public Drawable createDrawable(Dictionary dictionary, Resources resources) {
        // A new unswapped builder is made on each call, whatever getKind returns.
        return new FlagLayerBuilder(dictionary, resources).buildDrawable();
    }

    public enum DrawableKind {
        REGULAR,
        AB_CUSTOM_VIEW,
        REGULAR_CUSTOM_DRAWABLE
    }
}
