package com.torvibex.dictionary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.Utils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppSettings;
import com.evrivo.core.ArticleEntry;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.analysis.MorphMatch;
import com.evrivo.translation.HtmlBuilder;

import java.util.LinkedList;

/**
 * Shows a shared text (ACTION_SEND text/plain, from other apps or the clipboard input) with its
 * known words marked; the article of the selected word is shown below it.
 */
public class ShareActivity extends ActionBarActivity {

    private Dictionary dictionary;
    private ShareWordsFragment wordsFragment;
    private ShareTranslationFragment translationFragment;

    /** The dictionary of a share screen, null for other screens. */
    public static Dictionary getDictionary(ActionBarActivity activity) {
        return activity instanceof ShareActivity ? ((ShareActivity) activity).dictionary : null;
    }

    /**
     * Splits the text into the dictionary's words, each with the entry found for it: through the
     * morphology module, else the word forms of the base, else the headword itself.
     */
    private LinkedList<MorphMatch> findWords(String text) {
        LinkedList<MorphMatch> matches = new LinkedList<>();
        for (String word : dictionary.tokenizeString(text)) {
            ArticleEntry article = dictionary.findArticle(word, false, false);
            if (article == null) {
                article = dictionary.getMorphologyArticle(word);
            }
            if (article == null) {
                article = AppSettings.createArticle(word, dictionary, null, false);
            }
            LinkedList<WordItem> items = new LinkedList<>();
            if (article.hasExactMatch) {
                items.add(dictionary.getWordItemForArticle(article));
            } else if (article.morphoForms.length > 0) {
                // a word form opens its base form
                items.add(dictionary.lookupWordItem(null, article.morphoForms[0].index, false));
            }
            matches.add(new MorphMatch(word, items));
        }
        return matches;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DictionaryManager2 session = LaunchApplication.getInstance().getReadySession(this);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!session.isReady() || text == null) {
            finish();
            return;
        }
        setContentView(R.layout.share_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dictionary = session.getCurrentDictionary();
        wordsFragment = (ShareWordsFragment) getSupportFragmentManager().findFragmentById(R.id.share_words_fragment);
        translationFragment = (ShareTranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        translationFragment.setCallbacks(new TranslationFragment.TranslationCallbacksAdapter() {
            @Override
            public void onItemShown(WordItem item) {
                wordsFragment.selectWord(item);
            }

            @Override
            public void onItemLoaded(WordItem item) {
                wordsFragment.setTextEnabled(true);
            }
        });
        wordsFragment.setWords(findWords(text.trim()), text.trim());
        BrandSpecs.getInstance().setupShareActivity(this, dictionary, translationFragment);
    }

    /** Shows the article(s) of a word of the text; scrollToText scrolls the article to the word. */
    public void showMatch(MorphMatch match, boolean scrollToText) {
        for (WordItem item : match.items) {
            item.getSearchOptions().setScrollEnabled(scrollToText);
        }
        Bundle content;
        if (match.items.size() == 1) {
            content = Utils.createItemBundle(match.items.getFirst());
        } else {
            content = new Bundle();
            content.putSerializable("type", TranslationFragment.TranslationArgType.ITEMS);
            content.putSerializable("items", match.items);
        }
        wordsFragment.setTextEnabled(false);
        translationFragment.loadContent(content);
    }

    public void onNoWordsFound() {
        translationFragment.setNoMatchShown(true);
        refreshUi();
    }

    /** Started from the app's own clipboard input, the text is not offered for sharing again. */
    public boolean isShareMenuHidden() {
        return getIntent().hasExtra("PRODUCT_ID");
    }

    /** A link of the shown article opens its entry in the same pane. */
    public void onLinkSelected(HtmlBuilder.LinkModel.ListLink link) {
        translationFragment.getEngine().sendWordRequest(link.listId, link.entryId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.share) {
            ShareCompat.IntentBuilder.from(this).setType("text/plain")
                    .setText(translationFragment.actionsHelper.getShareTarget().getWord()).startChooser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return translationFragment != null && translationFragment.handleKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }
}
