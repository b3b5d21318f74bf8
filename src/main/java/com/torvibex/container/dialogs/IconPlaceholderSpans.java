/*
 * Marks %name% placeholder tokens in a SpannableStringBuilder with bottom-aligned ImageSpans,
 * using a fixed map from each token to a drawable id looked up by name once, when the class loads.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.torvibex.container.layout.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

class IconPlaceholderSpans {

    /**
     * Keys are the literal tokens including their percent signs; values are drawable ids from
     * ResourceHelper.getDrawableId.
     */
    private static final Map<String, Integer> ICON_PLACEHOLDERS = new HashMap<String, Integer>();


    static {
        ICON_PLACEHOLDERS.put("%trash_icon%", ResourceHelper.getDrawableId("icn_delete_howto"));
        ICON_PLACEHOLDERS.put("%edit_icon%", ResourceHelper.getDrawableId("icn_edit_howto"));

        ICON_PLACEHOLDERS.put("%img_check_item%", ResourceHelper.getDrawableId("flashcard_check"));
        ICON_PLACEHOLDERS.put("%img_select_all%", ResourceHelper.getDrawableId("flashcard_info_select_all"));
        ICON_PLACEHOLDERS.put("%img_chevron%", ResourceHelper.getDrawableId("flashcard_info_chevron"));
        ICON_PLACEHOLDERS.put("%img_trash%", ResourceHelper.getDrawableId("flashcard_info_trash"));
        ICON_PLACEHOLDERS.put("%img_mark_delete%", ResourceHelper.getDrawableId("flashcard_mark"));
        ICON_PLACEHOLDERS.put("%img_bucket%", ResourceHelper.getDrawableId("flashcard_info_bucket"));

        int menuMoreoverflow = ResourceHelper.getDrawableId("abc_ic_menu_moreoverflow_normal_holo_light");
        ICON_PLACEHOLDERS.put("%menu_moreoverflow%", menuMoreoverflow);
    }

    public static void replaceIconPlaceholders(Context context, SpannableStringBuilder result) {
        // Offsets come from an untrimmed copy, so they match result even when it has leading
        // whitespace.
        String resultString = result.toString();

        // Each token gets at most one span, over its first occurrence only; later copies stay as
        // plain text. The text is not edited, so the span covers the token characters and the
        // image is drawn in their place. For "Tap %trash_icon% now" the twelve-character token
        // spans 4 to 16.
        for (Map.Entry<String, Integer> icon : ICON_PLACEHOLDERS.entrySet()) {
            if (resultString.contains(icon.getKey())) {
                ImageSpan imageSpan = new ImageSpan(context, icon.getValue(), ImageSpan.ALIGN_BOTTOM);
                int startIndex = resultString.indexOf(icon.getKey());

                int i = resultString.indexOf(icon.getKey());

                int endIndex = i + icon.getKey().length();
                result.setSpan(imageSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
