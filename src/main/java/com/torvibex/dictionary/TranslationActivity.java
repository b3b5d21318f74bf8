/*
 * Hosts the article fragment from the layout and feeds it the bundle from createContent, which
 * subclasses override to build content from their own extras; a session that is not ready or null
 * content finishes the screen at once. Key, search and activity-result events go to the fragment
 * first. The menu's launch and direction items open the word list as a child screen.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.navigation.MenuNavigator;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CorePreferences;
import com.evrivo.core.DictionaryManager;

/**
 * Single-pane article screen: hosts the TranslationFragment and loads the item bundle it was
 * started with (Utils.openArticle, BrandSpecs.openTranslation).
 */
public class TranslationActivity extends ActionBarActivity {

    /**
     * Stays null when onCreate returns early on a session that is not ready, which is why the key,
     * search and result handlers check it.
     */
    protected TranslationFragment translationFragment;

    protected int getLayoutRes() {
        return R.layout.translation_activity;
    }

    /** Content for the fragment's loadContent; null finishes the screen. */
    protected Bundle createContent() {
        return getIntent().getExtras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The readiness check comes before setContentView and createContent, so a subclass's
        // createContent runs only after it passes.
        if (!LaunchApplication.getInstance().getReadySession(this).isReady()) {
            finish();
            return;
        }
        setContentView(getLayoutRes());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        Bundle content = createContent();
        if (content == null) {
            finish();
            return;
        }
        translationFragment.loadContent(content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Open dictionary and Switch direction, as the word list's Dictionary and Switch direction
        // items: the word list, in the other direction for the latter
        if (item.getItemId() == R.id.launch || item.getItemId() == R.id.direction) {
            Intent words = new Intent(this, WordsActivity.class).putExtra("drawer_navigation_method", BrandSpecs.ActivityLaunchMode.AS_CHILD_ACTIVITY).putExtra("dont_reopen_engine", true);
            if (item.getItemId() == R.id.direction) {
                DictionaryManager lists = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
                // Worked example: when the current first language equals the second index, the
                // list opened is the first index; any other value, the first index included, picks
                // the second.
                words.putExtras(WordsActivity.createLaunchBundle(LaunchApplication.getCurrentProduct(),
                        CorePreferences.getCurrentFirstLang() == lists.getSecondIndex() ? lists.getFirstIndex() : lists.getSecondIndex(), null));
            }
            MenuNavigator.launchIntent(this, words);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (translationFragment != null && translationFragment.handleKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // With no fragment it returns true without starting a search.
        return translationFragment == null || translationFragment.handleSearchRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (translationFragment != null) {
            translationFragment.handleActivityResult(this, requestCode, resultCode, data);
        }
    }
}
