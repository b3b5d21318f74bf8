package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evrivo.core.AppPreferences;
import com.evrivo.core.WordItem;
import com.evrivo.input.InputType;
import com.oup.elt.dicts.bilingual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The word list of the launcher screen: typing, folders, the search types of the search field. */
@RunWith(RobolectricTestRunner.class)
public class WordListScreenTest {
    private WordsActivity words;
    private AbsListView list;
    private TextView search;

    @Before
    public void launchWithTheSample() throws Exception {
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        words = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (AbsListView) words.findViewById(R.id.list);
        search = (TextView) words.findViewById(R.id.search_input);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((WordItem) list.getAdapter().getItem(i)).getText());
        }
        return rows;
    }

    private void tap(String word) {
        int row = rows().indexOf(word);
        list.performItemClick(null, row, row);
    }

    /** The word whose article the list opened. */
    private String opened() {
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TranslationActivity.class.getName(), article.getComponent().getClassName());
        return ((WordItem) article.getSerializableExtra("item")).getText();
    }

    /** Types the query and waits for the list the search field shows for it. */
    private List<String> type(String query) throws InterruptedException {
        search.setText(query);
        Launcher.idleUntil(() -> list.getAdapter().getCount() > 0);
        return rows();
    }

    @Test
    public void typingGoesToTheNearestHeadwordAndAFolderOpensItsLevel() throws Exception {
        type("hou");
        assertEquals("house", rows().get(list.getSelectedItemPosition()));

        tap("Animals");
        assertEquals(Arrays.asList("bird", "cat", "cow", "dog", "horse"), rows());
        tap("cow");
        assertEquals("cow", opened());

        words.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Animals", rows().get(list.getSelectedItemPosition()));
        assertEquals(22, rows().size());
    }

    @Test
    public void theSearchTypeChosenForTheListShowsItsResults() throws Exception {
        // a wildcard query runs as a wildcard search whatever the type
        assertEquals(Arrays.asList("house", "horse"), type("h*e"));
        AppPreferences.setInputType(words, InputType.ANAGRAM);
        assertEquals(Arrays.asList("cat"), type("tac"));
        tap("cat");
        assertEquals("cat", opened());

        AppPreferences.setInputType(words, InputType.FULLTEXT);
        assertEquals(Arrays.asList("bird", "cat", "horse"), type("Katze"));
        // back to the word list
        assertEquals(22, type("").size());
    }
}
