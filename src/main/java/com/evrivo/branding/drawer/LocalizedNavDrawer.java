/*
 * Extends the default drawer with two changes. Before the software entries are built, it picks a
 * list of the current dictionary by the device language. Its adapter also lets child titles wrap
 * onto several lines.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.navigation.DrawerAdapter;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;

import java.util.List;
import java.util.Locale;

/**
 * Selects the dictionary language from the device locale (Russian, otherwise English)
 */
public class LocalizedNavDrawer extends DefaultNavDrawer {

    public LocalizedNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    @Override
    protected List<DrawerItem> softwareItems(DownloadState state) {
        final Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
        final List<Integer> lists = dic.getDictManager().getDictionaryIndexes();
        if(!lists.isEmpty()) {
            dic.selectList(lists.get(0).intValue());
            // English is the fallback; only a device language equal to Russian's locale code
            // switches the target to Russian.
            LanguageSettings languageExplicit = LanguageSettings.English;
            final Locale defaultLocale = Locale.getDefault();
            if (defaultLocale != null){
                if (TextUtils.equals(defaultLocale.getLanguage(), LanguageSettings.Russian.getLocaleCode()))
                    languageExplicit = LanguageSettings.Russian;
            }
            int lists_count = dic.getListCount();
            if (lists_count > 0) {
                int i;
                // Finds the first list whose source language code, packed into four characters,
                // equals the target's id. Example with three lists: a match at 2 selects list 2;
                // no match leaves i at 3, so list 0 is selected.
                for (i = 0; i < lists_count; ++i) {
                    if (DictionaryUtils.packFourChars(dic.getLangPair(i).getFirst().getCode()) == languageExplicit.getLangId()) {
                        break;
                    }
                }
                if (i < lists_count)
                    dic.selectList(i);
                else
                    dic.selectList(0);
            }
        }
        // The inherited builder then applies its own state check and builds the entries.
        return super.softwareItems(state);
    }

    @Override
    protected DrawerAdapter createAdapter() {
        return new DrawerAdapter(this, buildAllItems()){
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View convertedView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                View titleView = convertedView.findViewById(R.id.drawer_child_item_title);
                // Only a TextView title is changed. setSingleLine(false) lets long titles wrap
                // instead of being kept to one line.
                if (titleView instanceof TextView)
                    ((TextView)titleView).setSingleLine(false);
                return convertedView;
            }
        };
    }
}
