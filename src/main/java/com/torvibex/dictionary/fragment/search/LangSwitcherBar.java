/*
 * Shows the source and target languages of the selected dictionary in the action bar and passes
 * clicks on the direction view to the given listener. The constructor inflates the layout once and
 * keeps the text views. bind fills the labels only when the brand uses custom-view icons and notes
 * are allowed for that dictionary and engine; otherwise the views keep their layout defaults.
 */
package com.torvibex.dictionary.fragment.search;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.fragment.toolbar.options.WordActionsController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.wrappers.engine.ListInfo;

public class LangSwitcherBar {
    private final ActionBarActivity activity;
    private final View rootView;
    private final View directionView;
    private final TextView fromText;
    private final TextView placeholderText;
    private final TextView toText;
    private final DictionaryManager2 engine;

    public LangSwitcherBar(ActionBarActivity activity,
                           View.OnClickListener listener,
                           DictionaryManager2 engine) {
        this.activity = activity;
        this.engine = engine;
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.actionbar_in_lang_switcher, null);
        directionView = rootView.findViewById(R.id.direction);
        directionView.setOnClickListener(listener);
        fromText = (TextView) rootView.findViewById(R.id.switcherLangFrom);
        placeholderText = (TextView) rootView.findViewById(R.id.placeholderFrom);
        toText = (TextView) rootView.findViewById(R.id.switcherLangTo);
    }

    /**
     * The placeholder shows the target language, the same text as toText; each name is formatted
     * by the brand first.
     */
    private void setLabels(Pair<String, String> labels) {
        fromText.setText(BrandSpecs.getInstance().formatLanguageName(labels.first));
        placeholderText.setText(BrandSpecs.getInstance().formatLanguageName(labels.second));
        toText.setText(BrandSpecs.getInstance().formatLanguageName(labels.second));
    }

    /**
     * Takes each language code of the current list, swaps its byte order, unpacks it as four
     * characters and maps it to language settings. Each name key is then looked up as text, with
     * an empty string as the fallback argument.
     */
    private static Pair<String, String> buildLangPair(Dictionary dictionary) {
        ListInfo listInfo = dictionary.getCurrentListInfo();
        LanguageSettings from = LanguageSettings.forLanguage(DictionaryUtils.unpackFourChars(DictionaryUtils.swapByteOrder(listInfo.getLanguageFrom())));
        LanguageSettings to = LanguageSettings.forLanguage(DictionaryUtils.unpackFourChars(DictionaryUtils.swapByteOrder(listInfo.getLanguageTo())));
        String fromStr = ResourceHelper.getText(from.nameKey, "").toString();
        String toStr = ResourceHelper.getText(to.nameKey, "").toString();
        return new Pair<String, String>(fromStr, toStr);
    }

    public View getView() {
        return rootView;
    }

    /**
     * bind never hides the direction view, so a later dictionary that fails the check leaves it
     * visible with the previous labels.
     */
    public void bind(Dictionary selectedDictionary) {
        if (BrandSpecs.getInstance().createIconProvider().getKind().equals(FlagSwitchFactory.DrawableKind.AB_CUSTOM_VIEW)
                && WordActionsController.canUseNotes(activity, selectedDictionary, engine)) {
            directionView.setVisibility(View.VISIBLE);
            setLabels(buildLangPair(selectedDictionary));
        }
    }
}
