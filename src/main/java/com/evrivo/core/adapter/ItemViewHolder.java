/*
 * Holds the views of one list row, found once by id, together with the row's bound data such as
 * style, click mode, language pair and entry, for adapters to fill in when binding. The
 * view-taking constructor collects the six text views into textViews, gives each one found the
 * word-item font, and looks up the rest; views missing from a layout stay null. updateTextSizes
 * sizes those text views from the preference, and bindSoundClick wires the sound view either to
 * the listener or to the session.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.LangPair;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;

public class ItemViewHolder {

    public LinearLayout parentLayout;
    public TextView textView;
    public TextView text1View;
    public TextView text2View;
    public TextView text3View;
    public TextView pathView;
    public TextView folderNameView;
    public ImageView leftIconView;
    public ImageView topIconView;
    public ImageView rightIconView;
    public View soundView;
    public View rowView;
    public View extraView;
    public View secondaryView;
    public View actionButton;
    public ImageView favoriteIcon;
    /**
     * Path, text, text1, text2, text3 and folder name views, in that order; only the view-taking
     * constructor fills this array, and its entries can be null.
     */
    protected TextView[] textViews;
    public int style;
    public int clickMode;
    public LangPair translation;
    /**
     * Position of the bound item, kept for the row's click handlers.
     */
    public int listId;
    public int listIndex;
    public int index;
    public int bookmarkId;
    public boolean highlighted;
    public WordItem.Entry entry;

    public ItemViewHolder() {
    }

    public ItemViewHolder(Context context, View view) {
        textViews = new TextView[6];
        pathView = (TextView) view.findViewById(R.id.path);
        textViews[0] = pathView;
        textView = (TextView) view.findViewById(R.id.text);
        textViews[1] = textView;
        text1View = (TextView) view.findViewById(R.id.text1);
        textViews[2] = text1View;
        text2View = (TextView) view.findViewById(R.id.text2);
        textViews[3] = text2View;
        text3View = (TextView) view.findViewById(R.id.text3);
        textViews[4] = text3View;
        folderNameView = (TextView) view.findViewById(R.id.folder_name);
        textViews[5] = folderNameView;
        for (TextView tv : textViews)
        {
            if(tv != null)
                applyFont(context, tv);
        }
        soundView = view.findViewById(R.id.sound);
        leftIconView = (ImageView) view.findViewById(R.id.icon_left);
        rightIconView = (ImageView) view.findViewById(R.id.icon_right);
        topIconView = (ImageView) view.findViewById(ResourceHelper.getResourceId("icon_top"));
        parentLayout = (LinearLayout) view.findViewById(R.id.parent);
        rowView = view.findViewById(ResourceHelper.getResourceId("row"));
        extraView = view.findViewById(ResourceHelper.getResourceId("extra"));
        secondaryView = view.findViewById(ResourceHelper.getResourceId("secondary"));
        actionButton = view.findViewById(ResourceHelper.getResourceId("action_button"));
        favoriteIcon = (ImageView) view.findViewById(ResourceHelper.getResourceId("icon_favorite"));
    }

    public static void applyFont(Context context, TextView textView) {
        // A configured word-item style wins; otherwise the font from FontLoader is applied while
        // keeping the view's current bold and italic.
        if (FontProvider.hasStyle(FontProvider.StyleTarget.WORD_ITEM)) {
            FontProvider.applyStyle(FontProvider.StyleTarget.WORD_ITEM, textView);
        } else {
            Typeface face = textView.getTypeface();
            // Typeface style values are 0 normal, 1 bold, 2 italic and 3 bold italic; for example,
            // 3 sets both bold and italic, and a view without a typeface counts as 0.
            int oldStyle = face != null ? face.getStyle() : 0;
            boolean bold = oldStyle == 1 || oldStyle == 3;
            boolean italic = oldStyle == 2 || oldStyle == 3;
            face = FontLoader.getTypeface(context, bold, italic);
            FontProvider.TypefaceSetter.setTypefaceStyled(textView, face, oldStyle);
        }
    }

    public void updateTextSizes() {
        for (TextView tv : textViews) {
            if(tv != null) {
                int baseTextSize = AppPreferences.getTextSize();
                int textSize = tv == textView || tv == folderNameView ? baseTextSize : baseTextSize -  (tv == pathView? 6 : 3);
                tv.setTextSize(textSize);
            }
        }
    }

    public void bindSoundClick(final WordItemListener listener, final WordItem item) {
        // A click mode of -1 leaves the sound view's click handling as it was.
        if (-1 != clickMode) {
            // Made non-focusable so that the sound view does not take focus within its row.
            soundView.setFocusable(false);
            soundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Non-pinyin items report their source item to the listener; pinyin items
                        // go straight to the session's handleWordItem.
                        if (!item.isPinyin())
                            listener.onItemSelected(ItemViewHolder.this, item.getSourceItem());
                        else { //pinyin
                            LaunchApplication.getInstance().getOrCreateSession().handleWordItem(item);
                        }
                    } catch (Exception e) {
                        // Any failure in the handler is printed and swallowed, so a click never
                        // propagates an exception.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
