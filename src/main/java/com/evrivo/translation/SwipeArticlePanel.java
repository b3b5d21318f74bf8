package com.evrivo.translation;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.TranslationSwipeFragment;
import com.torvibex.dictionary.TranslationSwitcher;
import com.evrivo.core.DictionaryManager2;

/**
 * An article view over the pages of a switcher: it shows articles in the page on screen and turns
 * the page when a running-head arrow is tapped.
 */
public abstract class SwipeArticlePanel extends ArticleView {

    private final TranslationSwipeFragment.PageSwipeListener swipeListener;

    public SwipeArticlePanel(ActionBarActivity activity, DictionaryManager2 session, TranslationSwitcher switcher,
            boolean restoring, TranslationSwipeFragment.PageSwipeListener swipeListener) {
        super(activity, session, switcher.getCurrentPage().getWebView(), restoring);
        this.swipeListener = swipeListener;
        switcher.addListener(new TranslationSwitcher.SwitchListener() {
            @Override
            public void onPageShown(TranslationSwitcher.PageHolder page) {
                webView = page.getWebView();
                initWebView();
            }

            @Override
            public void onSwitchFinished() {
            }
        });
    }

    /**
     * forward turns to the next article, otherwise to the previous one.
     */
    @Override
    void onBlocksVisible(boolean forward) {
        swipeListener.onFill(forward, 0);
    }
}
