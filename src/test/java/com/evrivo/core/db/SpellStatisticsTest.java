/*
 * Tests SpellStatistics, the store of spelling game results, on the open sample session. The first
 * test takes a word through three stages: it is selected for spelling from an article, answered
 * three times in the game, and deselected again with its counts kept. The second test records
 * answers directly and checks the score order and the per-language counts. Both open the store in
 * setup and close it at the end.
 */
package com.evrivo.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.SampleDictionary;
import com.evrivo.core.WordItem;
import com.torvibex.container.spell_game.WordStat;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class SpellStatisticsTest {

    private DictionaryManager2 session;
    private SpellStatistics statistics;

    @Before
    public void openSample() throws Exception {
        SampleDictionary.install();
        session = LaunchApplication.getInstance().getOrCreateSession();
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        // open returns the store itself, so it can be chained to the constructor.
        statistics = new SpellStatistics(LaunchApplication.getInstance()).open();
    }

    @Test
    public void aWordPutOnTheSpellingListCollectsTheGamesAnswers() {
        WordItem shown = session.getDefaultDictionary().selectList(0).lookupWordItem("house", -1, false);
        // The game works on the word getSpellWord derives from the shown entry, not on the entry
        // itself.
        WordItem house = SpellStatistics.getSpellWord(shown, session);
        String english = house.getLangPair().getFirst().getCode();

        // the article's "add to spelling" button
        assertFalse(statistics.hasWord(house));
        // After this call the word is selected, which the listing below relies on.
        statistics.updateItem(house, false, true);
        assertTrue(statistics.isItemSelected(house));

        // the spelling game asks the listed words and records the answers
        WordStat asked = statistics.listByLanguage(english, true).get(0);
        assertEquals("house", WordListStore.decodeFirstPart(asked.word));
        // Three answers, two right and one wrong, all land on the same single row, as the counts
        // after them show.
        statistics.recordResult(asked.word, true, english, asked.wordId);
        statistics.recordResult(asked.word, false, english, asked.wordId);
        statistics.recordResult(asked.word, true, english, asked.wordId);
        List<WordStat> selected = statistics.listByLanguage(english, true);
        assertEquals(1, selected.size());
        assertEquals(2, selected.get(0).correct);
        assertEquals(1, selected.get(0).incorrect);

        // the article's "remove from spelling" button keeps the counts
        statistics.save(house);
        assertFalse(statistics.isItemSelected(house));
        assertEquals(0, statistics.countSelected(english));
        assertEquals(2, statistics.listByLanguage(english, false).get(0).correct);
        statistics.close();
    }

    @Test
    public void ordersByScoreAndCountsPerLanguage() {
        statistics.recordResult("tree", true, "engl", 15);
        statistics.recordResult("book", false, "engl", 0);
        statistics.recordResult("water", true, "engl", 16);
        statistics.recordResult("water", false, "engl", 16);
        statistics.recordResult("water", true, "engl", 16);
        statistics.recordResult("Baum", true, "germ", 3);

        List<String> byScore = new ArrayList<>();
        Cursor cursor = statistics.query(null, SpellStatistics.SortOrder.SCORE);
        while (cursor.moveToNext()) {
            byScore.add(cursor.getString(cursor.getColumnIndex("word")) + " " + cursor.getInt(cursor.getColumnIndex("score")));
        }
        cursor.close();
        // Ascending by score. The expected scores match right answers as a whole percentage
        // rounded down: water has 2 of 3, giving 66, while tree and Baum have 1 of 1, giving 100.
        assertEquals(List.of("book 0", "water 66", "tree 100", "Baum 100"), byScore);
        // tree, book and water are the three English words; the empty code matches none.
        assertEquals(3, statistics.countLanguage("engl"));
        assertEquals(0, statistics.countLanguage(""));
        assertFalse(statistics.allSelected("engl"));
        // No word is recorded for span, so allSelected holds for it trivially, while engl has
        // words that were never selected.
        assertTrue(statistics.allSelected("span"));
        statistics.close();
    }
}
