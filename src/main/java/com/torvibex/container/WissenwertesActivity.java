/*
 * Shows the dictionary's additional lists in the navigation drawer, built from the brand's entries
 * for the current session. Without an "index" extra the list pane holds the browsing fragment;
 * with one it holds the word list of that single list. On tablets a second pane holds an article
 * fragment, reachable through translationFragment; on phones that field stays null. Key presses go
 * first to the fragment in the list pane.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The additional lists of the dictionary ("Wissenswertes"): all of them with breadcrumbs, or with
 * extra "index" the one at that index. Tablets show the article beside the list.
 */
public class WissenwertesActivity extends ChildDrawerActivity {

    /** One additional list of the dictionary, as the brand lists them. */
    public static class Entry {
        /** The list has sub-lists (a category), so it opens as a list. */
        public final boolean isGroup;
        public final int listIndex;
        public final String title;
        public final String text;
        public final JNIEngine.AdditionalType type;

        public Entry(boolean isGroup, int listIndex, String title, String text) {
            this.isGroup = isGroup;
            this.listIndex = listIndex;
            this.title = title;
            this.text = text;
            // The type is read from the session when the entry is built, using listIndex both to
            // pick the dictionary and to read its list info.
            type = LaunchApplication.getInstance().getOrCreateSession().getDictionaryAt(listIndex)
                    .getListInfo(listIndex).getAdditionalType();
        }
    }

    /** A list shown on this screen. */
    public static class ListItem {
        public final int listId;
        public final String title;
        /**
         * Copied from Entry.isGroup.
         */
        public final boolean hierarchical;

        ListItem(int listId, String title, boolean hierarchical) {
            this.listId = listId;
            this.title = title;
            this.hierarchical = hierarchical;
        }
    }

    TranslationFragment translationFragment;
    DictionaryManager2 dictionaryManager;
    Dictionary baseDictionary;
    List<ListItem> lists;
    /**
     * Taken from the "index" extra, or 0 when it is absent.
     */
    int selectedIndex;

    public static void open(Activity activity, ActivityKind kind, Integer index) {
        final Intent intent = new Intent(activity, WissenwertesActivity.class).putExtra("w", kind);
        // The extra is left out for null because onCreate chooses the fragment by whether "index"
        // is present at all, not by its value.
        if (index != null) {
            intent.putExtra("index", index.intValue());
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictionaryManager = LaunchApplication.getInstance().getSessionFor(this);
        baseDictionary = dictionaryManager.getDefaultDictionary();
        lists = new ArrayList<>();
        // Each entry becomes a ListItem with its list index, title and group flag; the entry's
        // text and type are not kept.
        for (Entry entry : BrandSpecs.getInstance().getWissenwertesEntries(dictionaryManager)) {
            lists.add(new ListItem(entry.listIndex, entry.title, entry.isGroup));
        }
        selectedIndex = getIntent().getIntExtra("index", 0);

        final View drawerLayout = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        final ViewGroup content = (ViewGroup) drawerLayout.findViewById(R.id.content_frame);
        // The panes are built in code: a LinearLayout is horizontal by default, and each pane gets
        // width 0 and a weight from an integer resource, so the two panes share the width in that
        // ratio.
        final LinearLayout panes = new LinearLayout(this);
        panes.setId(R.id.activity_content);
        content.addView(panes, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final int listPane = addPane(panes, R.id.wissenwertes_list_pane, R.integer.left_screen_part);
        // Zero stands for no article pane, since valid resource ids are never 0.
        final int articlePane = DeviceUtils.isTablet()
                ? addPane(panes, R.id.wissenwertes_article_pane, R.integer.right_screen_part) : 0;
        setContentView(drawerLayout);

        // On recreation the fragment manager restores both fragments, so they are added only on
        // first creation, and the article fragment is looked up again instead.
        if (savedInstanceState == null) {
            final Fragment list = getIntent().hasExtra("index") ? new WordsFragmentAdditionalList() : new WissenwertesFragment();
            // commitNow runs synchronously, so the article fragment is attached before the list
            // fragment is added.
            if (articlePane != 0) {
                translationFragment = new TranslationFragment();
                getSupportFragmentManager().beginTransaction().add(articlePane, translationFragment).commitNow();
            }
            getSupportFragmentManager().beginTransaction().add(listPane, list).commitNow();
        } else if (articlePane != 0) {
            translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(articlePane);
        }
        setupDrawer(drawerLayout);
    }

    /**
     * Returns the id it was given so that the caller can use it as the fragment container.
     */
    private int addPane(LinearLayout panes, int id, int weightRes) {
        final FrameLayout pane = new FrameLayout(this);
        pane.setId(id);
        panes.addView(pane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getInteger(weightRes)));
        return id;
    }

    @Override
    public ProductType getCurrentSection() {
        return ProductType.WISSENSWERTES;
    }

    /** Back inside a folder goes up one level; at the top the screen handles the key. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final WissenwertesFragment list = (WissenwertesFragment) getSupportFragmentManager().findFragmentById(R.id.wissenwertes_list_pane);
        // When the list fragment handles the key, the activity's own handling is skipped; a
        // missing fragment or an unhandled key falls back to super.
        return list != null && list.handleKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
