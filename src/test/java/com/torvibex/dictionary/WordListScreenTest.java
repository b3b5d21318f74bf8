/*
 * Robolectric tests of the word list on the words activity, built from the launch intent after the
 * sample is installed. rows reads the WordItem text of each adapter row, type sets the search text
 * and idles until the list has rows, choose picks an item of the search field's popup, and opened
 * reads the next started intent, which must be a TranslationActivity carrying its WordItem in
 * "item". The busy-thread test reaches private fields by reflection through field.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evrivo.core.AppPreferences;
import com.evrivo.core.WordItem;
import com.evrivo.input.InputType;
import com.torvibex.container.SettingsActivity;
import com.oup.elt.dicts.bilingual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The word list of the launcher screen: typing and the search key, folders, the search types of the search field, the direction. */
@RunWith(RobolectricTestRunner.class)
public class WordListScreenTest {
    /**
     * Built fresh before each test, and built again in the direction test after the switch.
     */
    private WordsActivity words;
    /**
     * The list view of the words activity; rows and tap read its adapter.
     */
    private AbsListView list;
    private TextView search;

    @Before
    public void launchWithTheSample() throws Exception {
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        // The words activity is built directly from the launch intent, not through the launcher
        // class the intent names.
        words = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (AbsListView) words.findViewById(R.id.list);
        search = (TextView) words.findViewById(R.id.search_input);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to WordItem; a row of another type would throw here.
            rows.add(((WordItem) list.getAdapter().getItem(i)).getText());
        }
        return rows;
    }

    private void tap(String word) {
        // A word not in the rows gives -1, which is still passed on; the view is null and both
        // position and id are the row.
        int row = rows().indexOf(word);
        list.performItemClick(null, row, row);
    }

    /** The word whose article the list opened. */
    private String opened() {
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TranslationActivity.class.getName(), article.getComponent().getClassName());
        // The article gets its word as the serialized WordItem in "item".
        return ((WordItem) article.getSerializableExtra("item")).getText();
    }

    /** Types the query and waits for the list the search field shows for it. */
    private List<String> type(String query) throws InterruptedException {
        search.setText(query);
        // Returns once the adapter has at least one row, so it suits queries that are expected to
        // find something.
        Launcher.idleUntil(() -> list.getAdapter().getCount() > 0);
        return rows();
    }

    @Test
    public void typingGoesToTheNearestHeadwordAndAFolderOpensItsLevel() throws Exception {
        type("hou");
        // Typing leaves the whole list in place and selects the nearest headword, "house" for
        // "hou".
        assertEquals("house", rows().get(list.getSelectedItemPosition()));

        // A folder row opens its own level, here the five animals in order.
        tap("Animals");
        assertEquals(Arrays.asList("bird", "cat", "cow", "dog", "horse"), rows());
        tap("cow");
        assertEquals("cow", opened());

        // Back returns to the top level with the folder selected and all 22 rows shown again.
        words.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Animals", rows().get(list.getSelectedItemPosition()));
        assertEquals(22, rows().size());
    }

    /** Chooses the item of the search field's input popup (input methods and search types). */
    private void choose(String title) {
        // Opens the popup of the input button and calls its listener directly with every item
        // whose title matches.
        words.findViewById(R.id.input_method).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
    }

    @Test
    public void theSearchKeyOpensTheWordTheTypedTextFound() throws Exception {
        type("hou");
        // The search action on the field opens the article of the word the typed text selected.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("house", opened());
    }

    @Test
    public void aHardwareEnterOpensTheWordFoundOnce() throws Exception {
        type("hou");
        search.requestFocus();
        // The queue is cleared first so an earlier start is not taken for the Enter's; down and up
        // together must start the article once, so the queue is empty after opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("house", opened());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void choosingAnotherSearchTypeSearchesTheTypedWordAgain() throws Exception {
        // The rows already shown for "Katze" would satisfy a non-empty wait, so the wait is for
        // the exact three full-text results.
        type("Katze");
        choose("Full-text search");
        Launcher.idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("bird", "cat", "horse"), rows());
    }

    @Test
    public void theSearchTypeChosenInThePopupShowsItsResults() throws Exception {
        // a wildcard query runs as a wildcard search whatever the type
        assertEquals(Arrays.asList("house", "horse"), type("h*e"));
        // The popup's choice is stored as the input type in the app preferences.
        choose("Anagrams");
        assertEquals(InputType.ANAGRAM, AppPreferences.getInputType(words));
        assertEquals(Arrays.asList("cat"), type("tac"));
        tap("cat");
        assertEquals("cat", opened());
        // back to the word list
        assertEquals(22, type("").size());

        choose("Full-text search");
        assertEquals(Arrays.asList("bird", "cat", "horse"), type("Katze"));
        // result rows show the part of speech once
        assertEquals(Arrays.asList("bird", "noun", "der Vogel", "EN-DE"), Launcher.visibleTexts(list).subList(0, 4));
        // the article of a result shows the query highlighted
        assertTrue(resultArticle("cat").contains("<span shdd-hl><span class=\"S3\">Katze</span>"));
    }

    /** The page of the article that a tap on the result row opens. */
    private String resultArticle(String row) throws InterruptedException {
        // Taps the result row, builds the article it started and waits until the web view has
        // loaded a page.
        Launcher.tap(list, row);
        ActivityController<TranslationActivity> article = Robolectric.buildActivity(TranslationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        WebView web = article.get().translationFragment.getWebView();
        Launcher.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // closed, so that its receivers look up nothing in later tests
        article.pause().stop().destroy();
        // The shadow keeps the last load after the article is destroyed, so its data can still be
        // returned.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void withHighlightingUntickedAResultsArticleShowsNoHighlight() throws Exception {
        // Settings are opened from the drawer; the tap unticks "Highlight search words", and the
        // settings screen is destroyed before the list is searched.
        Launcher.tapInDrawer(words, "Settings");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Launcher.tap(settings.get().getWindow().getDecorView(), "Highlight search words");
        settings.pause().stop().destroy();

        choose("Full-text search");
        assertEquals(Arrays.asList("bird", "cat", "horse"), type("Katze"));
        String page = resultArticle("cat");
        assertTrue(page.contains("Katze"));
        assertFalse(page.contains("<span shdd-hl>"));
    }

    @Test
    public void theBarsLanguageSwitcherSwitchesTheListDirection() throws Exception {
        // The bar's custom view names the source language and then the target; tapping "English"
        // switches them.
        View bar = words.getSupportActionBar().getCustomView();
        assertEquals(Arrays.asList("English", "German"), Launcher.visibleTexts(bar));
        Launcher.tap(bar, "English");
        // the word list opens in the other direction from now on
        words = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(Arrays.asList("German", "English"), Launcher.visibleTexts(words.getSupportActionBar().getCustomView()));
        // A new words activity shows the German list, starting with "Apfel".
        assertEquals("Apfel", ((WordItem) ((AbsListView) words.findViewById(R.id.list)).getItemAtPosition(0)).getText());
    }

    @Test
    public void aQueryTypedWhileTheSearchThreadIsStillBusyShowsItsResults() throws Exception {
        choose("Full-text search");
        assertEquals(Arrays.asList("bird", "cat", "horse"), type("Katze"));
        // the search thread busy while the user types on: the first query is replaced before its search starts
        CountDownLatch busy = new CountDownLatch(1);
        // The dictionary's private searchRunner and its executor are read by reflection; a task
        // that waits on the latch is queued on that executor first.
        Object worker = field(words.dictionaryRef.getCurrentDictionary(), "searchRunner");
        ((ExecutorService) field(worker, "executor")).execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Both queries are typed while that task waits; once it ends, the list must show the
        // results of "Katze", the later query, not of "Hund".
        search.setText("Hund");
        search.setText("Katze");
        busy.countDown();
        Launcher.idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("bird", "cat", "horse"), rows());
    }

    /**
     * Reads a field declared on the object's own runtime class only; getDeclaredField does not
     * search superclasses and throws NoSuchFieldException if the name is absent.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
