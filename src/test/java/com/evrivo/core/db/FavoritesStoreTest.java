/*
 * Exercises FavoritesStore, the store the session returns from getSecondaryCache, on the installed
 * sample dictionary. Folders are created under paths of folder names, words are saved into them,
 * and the rows are read back two ways: through queries, and through FavoritesAdapter, which puts
 * folders before words in every sort order checked. Each test starts from the setup's freshly
 * installed sample and open engine. The tests also pin down that a word is kept once per folder,
 * that deleting a folder takes its contents with it, and how a path to a deleted folder is
 * handled.
 */
package com.evrivo.core.db;

import static com.evrivo.core.db.HistoryStoreTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.SampleDictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.FavoritesAdapter;
import com.torvibex.dictionary.FavoritesActivity.SortOrder;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class FavoritesStoreTest {

    /**
     * Folder paths are lists of names from the top. The empty list is the top level itself, and
     * PETS names Pets inside Animals.
     */
    private static final List<String> ROOT = Collections.emptyList();
    private static final List<String> ANIMALS = List.of("Animals");
    private static final List<String> PETS = List.of("Animals", "Pets");

    private DictionaryManager2 session;
    private Dictionary dictionary;
    private FavoritesStore favourites;

    @Before
    public void openSample() throws Exception {
        SampleDictionary.install();
        session = LaunchApplication.getInstance().getOrCreateSession();
        // Every test needs the engine open; any result other than ERROR_NO fails the setup before
        // the store is fetched.
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        dictionary = session.getDefaultDictionary();
        favourites = session.getSecondaryCache();
    }

    private WordItem word(String text) {
        // Looks the text up in list 0 of the default dictionary; these tests use no other list.
        return dictionary.selectList(0).lookupWordItem(text, -1, false);
    }

    @Test
    public void savesWordsInFoldersAndBrowsesThem() {
        // The picker call at folder 0 stores tree at the top level, as the first query below shows
        // next to the Animals folder.
        FolderPicker.showFolderPicker(LaunchApplication.getInstance(), favourites, word("tree"), 0);
        assertTrue(favourites.createFolder("Animals", ROOT));
        assertTrue(favourites.createFolder("Pets", ANIMALS));
        assertTrue(favourites.addWordToFolder(word("mouse"), PETS));
        assertTrue(favourites.addWordToFolder(word("house"), ANIMALS));

        assertEquals(List.of("Animals", "tree"), words(favourites.queryBySort(ROOT, SortOrder.ALPHABET_SORT_ASC)));
        assertEquals(List.of("house", "Pets"), words(favourites.queryBySort(ANIMALS, SortOrder.ALPHABET_SORT_ASC)));
        assertEquals(List.of("mouse"), words(favourites.queryBySort(PETS, SortOrder.ALPHABET_SORT_ASC)));
        // isWordStored finds mouse inside Animals/Pets, whereas containsWord reports false for the
        // same word here.
        assertTrue(favourites.isWordStored(word("mouse")));
        assertFalse(favourites.containsWord(word("mouse")));

        // removing a folder removes what it holds
        assertTrue(favourites.deleteWord("Animals", ROOT));
        // mouse sat in Pets, two levels under the deleted folder, so the delete reaches nested
        // folders too.
        assertFalse(favourites.isWordStored(word("mouse")));
        assertEquals(List.of("tree"), words(favourites.queryFolder(ROOT)));
    }

    /** The favourites screen's rows of a folder in the chosen order (folders first). */
    private List<String> rows(List<String> folder, SortOrder order) {
        List<String> rows = new ArrayList<>();
        for (WordItem item : FavoritesAdapter.loadWordItems(dictionary, favourites, folder, order)) {
            // decodeFirstPart keeps only the first part of the stored word, which is the text the
            // row shows.
            rows.add(WordListStore.decodeFirstPart(item.getWord()));
        }
        return rows;
    }

    @Test
    public void sortsFoldersFirstThenByWordOrDate() {
        favourites.addWordAt(word("water"), 3000L);
        favourites.addWordAt(word("book"), 1000L);
        favourites.addWordAt(word("good"), 2000L);
        WordItem upper = word("tree").copy();
        upper.setWord("Tree");
        favourites.addWordAt(upper, 4000L);
        favourites.createFolder("Food", ROOT);
        favourites.createFolder("animals", ROOT);

        // Ascending order ignores case: animals sorts before Food, and Tree falls between good and
        // water, with both folders ahead of all words.
        assertEquals(List.of("animals", "Food", "book", "good", "Tree", "water"), rows(ROOT, SortOrder.ALPHABET_SORT_ASC));
        // Descending reverses the words and the folders separately, but folders still come first.
        assertEquals(List.of("Food", "animals", "water", "Tree", "good", "book"), rows(ROOT, SortOrder.ALPHABET_SORT_DESC));
        // Skipping the two folder rows, date order follows the times given: Tree 4000, water 3000,
        // good 2000, book 1000.
        assertEquals(List.of("Tree", "water", "good", "book"), rows(ROOT, SortOrder.DATE_SORT_DESC).subList(2, 6));
        assertEquals(List.of("book", "good", "water", "Tree"), rows(ROOT, SortOrder.DATE_SORT_ASC).subList(2, 6));
    }

    @Test
    public void keepsAWordOncePerFolder() {
        favourites.createFolder("Animals", ROOT);
        assertTrue(favourites.addWordToFolder(word("mouse"), ANIMALS));
        // Adding the same word to the same folder again still reports success, yet the folder
        // keeps one row, as the query below shows.
        assertTrue(favourites.addWordToFolder(word("mouse"), ANIMALS));
        // addWord saves a separate copy at the top level, and that copy survives removing mouse
        // from Animals.
        assertTrue(favourites.addWord(word("mouse")));

        assertEquals(List.of("mouse"), words(favourites.queryFolder(ANIMALS)));
        assertTrue(favourites.containsWordInFolder(word("mouse"), ANIMALS));
        assertTrue(favourites.removeWordFromFolder(word("mouse"), ANIMALS));
        assertTrue(favourites.containsWord(word("mouse")));
    }

    @Test
    public void stepsUpFromAFolderThatIsGone() {
        favourites.createFolder("Animals", ROOT);
        favourites.createFolder("Pets", ANIMALS);
        favourites.deleteWord("Pets", ANIMALS);

        List<String> open = new ArrayList<>(PETS);
        // folderExists trims the list in place to the nearest folder still present. Pets is gone,
        // so PETS becomes Animals and the call returns true.
        assertTrue(favourites.folderExists(open));
        assertEquals(ANIMALS, open);
        assertFalse(favourites.containsWordInFolder(word("mouse"), PETS));
        try {
            // Adding into a removed folder must throw IllegalStateException; if the call returns,
            // the test fails explicitly.
            favourites.addWordToFolder(word("mouse"), PETS);
            throw new AssertionError("added to a folder that is gone");
        } catch (IllegalStateException expected) {
        }
    }
}
