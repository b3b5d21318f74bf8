/*
 * Shows a themed list of the languages set as the main and additional pen languages, adding
 * Chinese Pinyin for each one that is Chinese. It reads both language names from the parent
 * application, turns them into pen reader codes and counts how many list entries are needed, then
 * filters the name-sorted table from languagesParametersHolderSimple down to those codes. The
 * resulting names and codes go to CBSelectLangViewHandler, which builds the list with
 * PRCopyBookLetter set as its activity class. The list then takes the theme's window background
 * and divider and is placed in the content area of the inflated layout.
 */
package com.application.PenReaderInApp;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.input.PenNative.HardcodedConstants.crmLanguage;
import com.input.PenNative.IParentApplication;
import com.input.PenNative.LanguageParametersBase;
import com.input.PenNative.PenReaderSupportedLangsClass;
import com.input.PenRSettingsViews.CBSelectLangViewHandler;

public class SelectCBLang extends Activity {
    private String[] languageNames = null;
    private String[] languageCodes = null;

    private CBSelectLangViewHandler viewHandler = new CBSelectLangViewHandler(this);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resource ids come from the parent application by index, and the theme is set before the
        // layout is inflated.
        int _penTheme = ((IParentApplication) this.getApplication()).getResource(0);
        this.setTheme(_penTheme);
        int contentView = ((IParentApplication) this.getApplication()).getResource(1);
        int captionId = ((IParentApplication) this.getApplication()).getResource(18);


        LinearLayout dLayout = (LinearLayout) View.inflate(this, contentView, null);
        TextView title = (TextView) dLayout.findViewById(android.R.id.title);
        title.setText(captionId);

        Bundle bundle = getIntent().getExtras();
        // getExtras must not be null; only a SAVE_LANGUAGE_ID of 0 fills the name and code arrays.
        int iSaveLanguageID = bundle.getInt("SAVE_LANGUAGE_ID");

        String mainPenLanguage = ((IParentApplication) getApplication()).getStringById(21);//Main language
        String additionalPenLanguage = ((IParentApplication) getApplication()).getStringById(22);//Additional language
        // These stay 0 unless the matching language is Chinese, then hold the Pinyin code.
        char chChineseACB = 0;
        char chChineseMCB = (char) 0;
        int rMainCode = 0;
        int rAddCode = 0;
        // Counts list entries: one per distinct supported language plus one for each Chinese one,
        // so a Chinese main language with another additional language gives 3.
        int rCodesLength = 0;
        if (mainPenLanguage != null && PenReaderSupportedLangsClass.isLanguageSupported(mainPenLanguage)) {
            Integer mainCode = PenReaderSupportedLangsClass.getPenReaderCode(mainPenLanguage);
            rMainCode = mainCode != null ? (int) mainCode : 0;
            if (rMainCode > 0) {
                rCodesLength++;
                if (rMainCode == crmLanguage.crmLanguageChinese.getCode()) {
                    chChineseMCB = crmLanguage.crmLanguageChinesePinyin.getCode();
                    rCodesLength++;
                }
            }
        }

        if (additionalPenLanguage != null && PenReaderSupportedLangsClass.isLanguageSupported(additionalPenLanguage)) {
            Integer addCode = PenReaderSupportedLangsClass.getPenReaderCode(additionalPenLanguage);
            rAddCode = addCode != null ? (int) addCode : 0;
            // An additional language equal to the main one is not counted again.
            if (rAddCode > 0 && rAddCode != rMainCode) {
                rCodesLength++;
                if (rAddCode == crmLanguage.crmLanguageChinese.getCode()) {
                    chChineseACB = crmLanguage.crmLanguageChinesePinyin.getCode();
                    rCodesLength++;
                }
            }
        }


        // For any other value both arrays stay null when passed to the view handler.
        if (iSaveLanguageID == 0) {

            languagesParametersHolderSimple _loaded = new languagesParametersHolderSimple(this);
            int _simpLanguages_length = _loaded.languages.size();
            // Arrays are sized from the count, so matches must not exceed it; j is the next free
            // slot.
            this.languageNames = new String[rCodesLength];
            this.languageCodes = new String[rCodesLength];

            int j = 0;
            for (int i = 0; i < _simpLanguages_length; ++i) {
                LanguageParametersBase _langParam = (LanguageParametersBase) _loaded.languages.get(i);
                // Entries come out in the name-sorted table order, not main before additional.
                if (_langParam.code == rAddCode || (_langParam.code == rMainCode || (_langParam.code == chChineseACB || _langParam.code == chChineseMCB))) {
                    this.languageNames[j] = _langParam.name;
                    // The char code is stored as its decimal string.
                    this.languageCodes[j] = String.valueOf((int) _langParam.code);
                    ++j;
                }

            }
        }

        viewHandler.activityClass = PRCopyBookLetter.class;
        ListView list = (ListView) viewHandler.createListView(this.languageNames, this.languageCodes, false);

        // The background falls back to opaque black when the theme lacks one.
        TypedArray a = getTheme().obtainStyledAttributes(// extract theme styles for ListView
                _penTheme, new int[]{android.R.attr.windowBackground, android.R.attr.listDivider});
        int background = a.getColor(0, 0xFF000000);
        Drawable listDivider = a.getDrawable(1);

        // set theme styles
        list.setBackgroundColor(background);
        list.setCacheColorHint(0);
        if (listDivider != null)
            list.setDivider(listDivider);
        a.recycle();

        // add list to content place
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ((LinearLayout) dLayout.findViewById(android.R.id.content)).addView(list);

        setContentView(dLayout);
    }
}
