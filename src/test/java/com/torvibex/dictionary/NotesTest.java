/*
 * Robolectric tests of notes on the sample's entries. Each test launches the sample into the words
 * activity, reaches the note screen through an article's bottom toolbar with noteFromArticle, and
 * then checks what was saved by asking the NoteDao directly through stored. The notes helper is
 * taken in launch and released in releaseNotes, so every test opens and releases it once, in that
 * order.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;

import com.evrivo.core.Dictionary;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.Utils;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.notes.NoteActivityPhone;
import com.torvibex.container.notes.NoteDao;
import com.torvibex.container.notes.NotesStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Notes on the sample's entries: written from the article, listed from the drawer, exported and imported. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * The activity the sample launches; noteFromArticle and stored both read its engine's default
     * dictionary, so launch must run before either.
     */
    private WordsActivity words;
    /**
     * The notes DAO, read directly so a test sees what the note screen actually stored, not what
     * the screen shows.
     */
    private NoteDao notes;

    @Before
    public void launch() throws Exception {
        words = (WordsActivity) Launcher.launchWithSample();
        notes = NotesStore.getHelper(words).getDao();
    }

    @After
    public void releaseNotes() {
        NotesStore.releaseHelper();
    }

    /** The note screen the article of the word opens from its bottom toolbar. */
    private ActivityController<NoteActivityPhone> noteFromArticle(String word) throws Exception {
        // The word's index in the list is turned back into its WordItem, which is what openArticle
        // expects.
        Dictionary dictionary = words.engine.getDefaultDictionary();
        Utils.openArticle(words, dictionary.getWordItemAt(0, dictionary.getWordIndexInList(word, 0)));
        TranslationActivity article = (TranslationActivity) Launcher.startedScreen();
        WebView web = article.translationFragment.getWebView();
        // Polls the main looper up to 300 times, 10 ms apart (about 3 s), until the web view holds
        // a page whose HTML has the word between tags, ">house<" for "house"; a page of an earlier
        // article does not end the wait.
        for (int i = 0; i < 300 && (shadowOf(web).getLastLoadDataWithBaseURL() == null
                || !shadowOf(web).getLastLoadDataWithBaseURL().data.contains(">" + word + "<")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the page finished, as the WebView reports it, sets up the bottom toolbar
        String url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // The shadow web view calls no client callbacks on its own, so both are replayed by hand,
        // the start before the finish, on the page last loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Runs the work the callbacks posted before the toolbar is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // The bottom toolbar offers note_no for a word without a note and note_yes for one with a
        // note, so the button clicked follows what stored finds.
        article.findViewById(R.id.toolbar_handheld_bottom).findViewById(stored(word) == null ? R.id.note_no : R.id.note_yes).performClick();
        // The click only queues the intent; the note screen is built by hand from it, with setup
        // taking it to resumed.
        Intent next = shadowOf(words.getApplication()).getNextStartedActivity();
        assertEquals(NoteActivityPhone.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NoteActivityPhone.class, next).setup();
    }

    private static EditText text(Activity note) {
        return note.findViewById(R.id.note_et);
    }

    /**
     * Gives the saved text of the word's note, or null when the DAO has no note for it.
     */
    private String stored(String word) throws Exception {
        Dictionary dictionary = words.engine.getDefaultDictionary();
        int global = dictionary.getWordIndexInList(word, 0);
        return notes.hasNote(global, 0) ? notes.findNote(global, 0).getContentText() : null;
    }

    @Test
    public void writesAndEditsANoteOnAnEntry() throws Exception {
        // A first note starts empty; saving trims the text, "  my house " being stored as "my
        // house", and finishes the screen.
        ActivityController<NoteActivityPhone> note = noteFromArticle("house");
        assertEquals("", text(note.get()).getText().toString());
        text(note.get()).setText("  my house ");
        ((Toolbar) note.get().findViewById(R.id.note_toolbar)).getMenu().performIdentifierAction(R.id.note_toolbar_save, 0);
        assertTrue(note.get().isFinishing());
        assertEquals("my house", stored("house"));

        // opened again it shows the note; leaving the screen saves the change
        note = noteFromArticle("house");
        assertEquals("my house", text(note.get()).getText().toString());
        text(note.get()).setText("our house");
        // Pausing alone stores the edit; the screen is never saved or finished first.
        note.pause();
        assertEquals("our house", stored("house"));

        // a note emptied is deleted
        note = noteFromArticle("house");
        // A text of blanks only, here one space, counts as empty.
        text(note.get()).setText(" ");
        note.pause();
        assertNull(stored("house"));
    }

    @Test
    public void notesListShowsTheNotedWordsAndOpensTheirNotes() throws Exception {
        ActivityController<NoteActivityPhone> note = noteFromArticle("tree");
        text(note.get()).setText("tall");
        note.pause();
        // The notes list is opened the way the drawer's menu does it, with the NOTES product type.
        MenuNavigator.runOrDeferAction(null, words, ProductType.NOTES, null);
        Activity list = Launcher.startedScreen();
        List<String> texts = Launcher.visibleTexts(list.getWindow().getDecorView());
        // The list's first row is the noted word followed by its note, shown with the "Note: "
        // prefix.
        assertEquals(List.of("tree", "Note: tall"), texts.subList(0, 2));
        Launcher.tap(list.getWindow().getDecorView(), "tree");
        Intent next = shadowOf(words.getApplication()).getNextStartedActivity();
        assertEquals(NoteActivityPhone.class.getName(), next.getComponent().getClassName());
        // A tap on the row starts the note screen with the word in its "word" extra.
        assertEquals("tree", next.getStringExtra("word"));
    }

    @Test
    public void exportedNotesComeBackOnImportAndAFileOfAnotherProductIsRefused() throws Exception {
        ActivityController<NoteActivityPhone> note = noteFromArticle("tree");
        text(note.get()).setText("tall");
        note.pause();
        NotesImportExport exchange = new NotesImportExport();
        // The export is keyed by product id; each key holds an array of note objects whose text is
        // under "content".
        JSONObject exported = exchange.exportNotes();
        // one array of the product's notes
        assertEquals("tall", exported.getJSONArray(Launcher.SAMPLE_PRODUCT).getJSONObject(0).getString("content"));
        // The store is emptied so that the import is seen to bring the note back.
        notes.deleteAll();
        assertNull(stored("tree"));

        // A successful import returns null.
        assertNull(exchange.importNotes(exported));
        assertEquals("tall", stored("tree"));
        try {
            // The same notes under a key other than the sample product's id make the import throw
            // JSONException; reaching fail means the file was accepted.
            exchange.importNotes(new JSONObject().put("99999", exported.getJSONArray(Launcher.SAMPLE_PRODUCT)));
            fail("notes of another product");
        } catch (JSONException expected) {
        }
    }
}
