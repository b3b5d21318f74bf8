/*
 * Builds the usage guide's word list as a tab bar stacked above the list view that the dictionary
 * word list creates. Each tab's view id is mapped to a list index in tabLists. FlagTabStyler
 * reports the user's choice back through onTabSelected, which uses that map to switch the current
 * dictionary's list. The tab shown as selected at start follows the dictionary's current list.
 */
package com.evrivo.branding.wordsfragments;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvibex.dictionary.WordsFragmentDictionary;
import com.evrivo.branding.PeuBranding;
import com.evrivo.branding.flagtabs.FlagTabStyler;
import com.evrivo.branding.flagtabs.TabGroup;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;

import java.util.ArrayList;

/**
 * Word list of the usage guide under two tabs: the index (its dictionary list) and the contents
 * (its catalogue list). Each tab is labelled with its list's title; choosing one shows that list
 * from the top.
 */
public class WordsFragmentPeu extends WordsFragmentDictionary implements TabGroup.TabListener {

    /**
     * Maps each tab's generated view id to the dictionary list index it shows. onCreateView fills
     * it and onTabSelected reads it.
     */
    private final SparseIntArray tabLists = new SparseIntArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View listView = super.onCreateView(inflater, container, bundle);
        Dictionary dictionary = activity.dictionaryRef.getCurrentDictionary();
        LinearLayout tabBar = new LinearLayout(activity);
        ArrayList<TabGroup.TabItem> tabs = new ArrayList<>();
        // The index list comes first and the contents list second, so they get tabs 0 and 1 in
        // that order.
        for (int listIndex : new int[]{PeuBranding.findDictionaryList(dictionary), PeuBranding.findCatalogList(dictionary)}) {
            TextView tab = new TextView(activity);
            tab.setId(View.generateViewId());
            tab.setGravity(Gravity.CENTER);
            // Zero width with weight 1 gives the two tabs equal shares of the bar's width.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabLists.put(tab.getId(), listIndex);
            tabs.add(new TabGroup.TabItem(tab.getId(), dictionary.getListInfo(listIndex)
                    .getHeaderString(LanguageSettings.getUiLanguageId(activity), 3)));
        }
        FlagTabStyler tabGroup = new FlagTabStyler(tabBar, tabs, this);
        // SparseIntArray keeps its keys sorted, so valueAt(1) is the list of the tab with the
        // larger view id. When the current list equals it, the second tab starts selected; any
        // other current list selects the first.
        tabGroup.selectItem(tabs.get(dictionary.getCurrentListId() == tabLists.valueAt(1) ? 1 : 0));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabBar);
        // Zero height with weight 1 lets the list take all the height left under the tab bar.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onTabSelected(TabGroup group, TabGroup.TabItem selectedItem) {
        Dictionary dictionary = activity.dictionaryRef.getCurrentDictionary();
        // Selects the list before clearing the path and refreshing the adapter, so the rows redraw
        // from the new list and not the old one.
        dictionary.selectList(tabLists.get(selectedItem.id));
        dictionary.setPath(new ArrayList<Integer>());
        getListAdapter().notifyDataSetChanged();
        wordList.setSelectedPosition(0);
    }
}
