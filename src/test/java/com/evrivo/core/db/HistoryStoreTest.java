/*
 * Tests HistoryStore, the store the session returns from getPronunciationCache, which records
 * words opened through translateSafely. The tests check four behaviours: rows come back newest
 * first and filtered by language code; reopening a word moves it to the front instead of adding a
 * row; at most 1000 rows are kept; and single rows or the whole store can be removed. They also
 * check that refreshCache rewrites stored list and id values after a change of base, but not on a
 * second call with the same base. words() is shared with FavoritesStoreTest to read headwords off
 * any store cursor.
 */
package com.evrivo.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.SampleDictionary;
import com.evrivo.core.WordItem;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class HistoryStoreTest {

    private DictionaryManager2 session;
    private Dictionary dictionary;

    @Before
    public void openSample() throws Exception {
        SampleDictionary.install();
        session = LaunchApplication.getInstance().getOrCreateSession();
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        dictionary = session.getDefaultDictionary();
    }

    /**
     * Words from list 0 are recorded under engl and words from list 1 under germ, as the language
     * filters below expect.
     */
    private WordItem word(int list, String text) {
        return dictionary.selectList(list).lookupWordItem(text, -1, false);
    }

    /** Headwords of the rows, in the cursor's order. */
    static List<String> words(Cursor cursor) {
        List<String> words = new ArrayList<>();
        while (cursor.moveToNext()) {
            words.add(WordListStore.decodeFirstPart(EntryFactory.fromCursor(cursor).getLanguage()));
        }
        // The cursor is consumed and closed here, so each call needs a fresh query.
        cursor.close();
        return words;
    }

    /** Lets the wall clock the store stamps rows with (System.currentTimeMillis, which idling the looper does not move) go on. */
    private void later() throws InterruptedException {
        // Idling runs the looper's scheduled work. The loop after it waits for the real clock to
        // tick, so consecutive recordings never share a millisecond and the newest-first order is
        // well defined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; ) {
            Thread.sleep(1);
        }
    }

    @Test
    public void openedWordsAreRecordedNewestFirstAndFilteredByLanguage() throws InterruptedException {
        session.translateSafely(word(0, "house"));
        later();
        session.translateSafely(word(1, "Buch"));
        later();
        session.translateSafely(word(0, "tree"));
        later();
        // house is opened a second time, last, so it must lead the list and appear only once.
        session.translateSafely(word(0, "house"));

        HistoryStore history = session.getPronunciationCache();
        // The empty code returns every language.
        assertEquals(List.of("house", "tree", "Buch"), words(history.queryByLanguage("")));
        assertEquals(List.of("house", "tree"), words(history.queryByLanguage("engl")));
        assertEquals(List.of("Buch"), words(history.queryByLanguage("germ")));
        assertTrue(history.isWordStored(word(1, "Buch")));

        // a word inside a folder (Animals) is found by its text and recorded with its place
        later();
        session.translateSafely(word(0, "cat"));
        Cursor row = history.queryByLanguage("engl");
        assertTrue(row.moveToFirst());
        // The recorded id is the word's index in list 0, even though cat lives inside a folder.
        assertEquals(dictionary.getWordIndexInList("cat", 0), (int) ((SavedWord) EntryFactory.fromCursor(row)).getId());
        row.close();
    }

    @Test
    public void keepsOnlyTheThousandNewestRows() {
        HistoryStore history = session.getPronunciationCache();
        WordItem book = word(0, "book");
        // Records 1001 distinct words, w0 to w1000, stamped 1000 to 2000. The store keeps 1000, so
        // only w0, the oldest, is dropped.
        for (int i = 0; i <= 1000; i++) {
            WordItem item = book.copy();
            item.setWord("w" + i);
            assertTrue(history.addWordAt(item, 1000L + i));
        }
        List<String> rows = words(history.queryByLanguage(""));
        assertEquals(1000, rows.size());
        assertEquals("w1000", rows.get(0));
        assertEquals("w1", rows.get(999));
    }

    @Test
    public void removesOneWordOrClearsAll() {
        HistoryStore history = session.getPronunciationCache();
        history.addWordAt(word(0, "house"), 1000L);
        history.addWordAt(word(0, "tree"), 2000L);

        assertTrue(history.removeWord(word(0, "house")));
        // The second call finds nothing to remove and reports false.
        assertFalse(history.removeWord(word(0, "house")));
        assertEquals(List.of("tree"), words(history.queryByLanguage("")));
        history.clearAll();
        assertFalse(history.hasRows());
    }

    @Test
    public void storedRowsAreReadAgainWhenTheBaseChanges() {
        session.translateSafely(word(1, "Haus"));
        HistoryStore history = session.getPronunciationCache();
        android.content.ContentValues stale = new android.content.ContentValues();
        stale.put("list", 7);
        stale.put("id", 99);
        // Overwrites list and id in the stored rows with 7 and 99, values that no longer match the
        // word.
        history.updateValues(stale, null);

        // The first refresh rereads the rows: list goes back to 1 and id to the word's global
        // index.
        HistoryStore.refreshCache(LaunchApplication.getInstance(), session.getDictionaries(), false);
        Cursor row = history.queryByLanguage("germ");
        assertTrue(row.moveToFirst());
        SavedWord haus = (SavedWord) EntryFactory.fromCursor(row);
        row.close();
        assertEquals(1, haus.getList());
        assertEquals(dictionary.selectList(1).lookupWordItem("Haus", -1, false).getGlobalIndex(), (int) haus.getId());
        // with its translation, so that the word read again still matches its row
        assertTrue(history.isWordStored(word(1, "Haus")));

        // the same base, type and version: the rows are not read again
        history.updateValues(stale, null);
        // Called again with the same base, this refresh leaves the 7 in place.
        HistoryStore.refreshCache(LaunchApplication.getInstance(), session.getDictionaries(), false);
        row = history.queryByLanguage("germ");
        assertTrue(row.moveToFirst());
        assertEquals(7, ((SavedWord) EntryFactory.fromCursor(row)).getList());
        row.close();
    }
}
