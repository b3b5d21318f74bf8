/*
 * Builds styled text from the current dictionary's style table. Each piece gets italic, bold,
 * optional strikethrough and a foreground color, is decorated by the brand specs, and is then
 * appended. The style last used by buildItemText or buildStyledText stays in currentStyle and
 * buildText reuses it, so calls on one builder depend on their order.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.translation.SldStyleInfo;

import java.util.List;

public class StyledTextBuilder {

    /**
     * Style table of the dictionary that was current at construction; a builder made before a
     * dictionary switch keeps the old table.
     */
    private final List<SldStyleInfo> styles;
    private SldStyleInfo currentStyle;

    private final Context context;


    public StyledTextBuilder() {
        styles = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getStyleInfos();
        context = LaunchApplication.getInstance().getApplicationContext();
    }

    private SpannableStringBuilder appendStyled(String text, SpannableStringBuilder langTranslatedSpan) {
        SpannableString spanString = new SpannableString(text);
        DictionaryAdapter.applyStyle(spanString, context, currentStyle.isItalic(), currentStyle.isBold());
        int color = currentStyle.getColor();
        if (currentStyle.isStrikethrough())
            spanString.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        langTranslatedSpan.append(BrandSpecs.getInstance().decorateText(spanString));
        return langTranslatedSpan;
    }

    /**
     * Appends each non-null part of the field in turn, using the style that its style index names;
     * null parts are skipped and leave currentStyle as it was.
     */
    public SpannableStringBuilder buildItemText(WordItem item, int field) {
        SpannableStringBuilder langTranslatedSpan = new SpannableStringBuilder();
        int c = item.getFieldCount(field);
        for (int i = 0; i < c; ++i) {
            String translation = item.getFieldText(field, i);
            if (translation != null) {
                currentStyle = styles.get(item.getStyleIndex(field, i));
                translation = BrandSpecs.getInstance().normalizeText(translation);
                langTranslatedSpan = appendStyled(translation, langTranslatedSpan);
            }
        }
        return langTranslatedSpan;
    }

    public SpannableStringBuilder buildStyledText(SldStyleInfo styleInfo, String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A null style or empty text yields an empty builder without changing currentStyle.
        if (styleInfo != null  && !TextUtils.isEmpty(text)) {
            currentStyle = styleInfo;
            spannableStringBuilder = appendStyled(text, spannableStringBuilder);
        }
        return spannableStringBuilder;
    }

    public SpannableStringBuilder buildText(String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Before any style has been set, the result is empty.
        if (currentStyle != null)
            spannableStringBuilder = appendStyled(text, spannableStringBuilder);
        return spannableStringBuilder;
    }
}
