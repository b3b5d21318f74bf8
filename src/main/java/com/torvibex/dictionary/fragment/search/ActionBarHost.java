/*
 * Gives ActionBarController what it needs from the screen that owns the action bar. Of these
 * accessors, the controller uses getHostActivity, isSearchMode, getWebView and getEngine; the rest
 * expose tabs, sizes, the article view, stores and statistics.
 */
package com.torvibex.dictionary.fragment.search;

import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.translation.ArticleView;
import com.evrivo.widget.WebView;

public interface ActionBarHost {

    ActionBarActivity getHostActivity();

    boolean isSearchMode();

    WebView getWebView();

    DictionaryManager2 getEngine();

    TranslationFragment.TranslationCallbacks getTabListener();

    Pair<Integer, Integer> getSize();

    ArticleView getTranslation();

    FavoritesStore getTranslationModel();

    Pair<Integer, Integer> getPair();

    Boolean getFlag();

    SpellStatistics getLanguage();
}
