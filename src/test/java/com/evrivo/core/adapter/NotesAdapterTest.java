/*
 * Robolectric tests of NotesAdapter over notes saved for words of the sample dictionary. Setup
 * installs the sample, opens the engine, builds a bare ActionBarActivity as the context and takes
 * the note DAO from NotesStore's helper, which @After releases again. note resolves a word to its
 * WordItem and stores a note keyed by that item's global index and list id. The test then checks
 * the adapter's order, a row's note text, and deleting one note or all of them.
 */
package com.evrivo.core.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.SampleDictionary;
import com.evrivo.core.WordItem;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.notes.Note;
import com.torvibex.container.notes.NoteDao;
import com.torvibex.container.notes.NotesStore;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class NotesAdapterTest {

    private Dictionary dictionary;
    private ActionBarActivity activity;
    private NoteDao notes;

    @Before
    public void openSample() throws Exception {
        SampleDictionary.install();
        DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        dictionary = session.getDefaultDictionary();
        activity = Robolectric.buildActivity(ActionBarActivity.class).create().get();
        // The helper is obtained with the activity and released in releaseNotes, so each test gets
        // its DAO afresh.
        notes = NotesStore.getHelper(activity).getDao();
    }

    @After
    public void releaseNotes() {
        NotesStore.releaseHelper();
    }

    /** Saves a note on the word as the note screen does. */
    private void note(int list, String word, String text) throws Exception {
        // The lookup must find the word, or item is null and saving the note throws.
        WordItem item = dictionary.selectList(list).lookupWordItem(word, -1, false);
        notes.saveNote(new Note(item.getGlobalIndex(), item.getListId(), null, text));
    }

    private static List<String> texts(NotesAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getWordItem(i).getText());
        }
        return texts;
    }

    @Test
    public void listsNotedWordsByTextWithTheirNotes() throws Exception {
        note(0, "tree", "tall");
        note(0, "house", "my home");
        note(1, "Haus", "auf Deutsch");

        NotesAdapter adapter = new NotesAdapter(activity, dictionary);
        assertEquals(List.of("Haus", "house", "tree"), texts(adapter));
        // getView needs a parent for inflation; row 1 is "house", whose second text line ends with
        // its note.
        TextView noteView = adapter.getView(1, null, new FrameLayout(activity)).findViewById(R.id.text2);
        assertTrue(noteView.getText().toString(), noteView.getText().toString().endsWith(": my home"));

        // Deleting does not refresh the adapter by itself in this test; notifyDataSetChanged is
        // called before the count is read again.
        adapter.deleteNote(activity, adapter.getWordItem(1));
        adapter.notifyDataSetChanged();
        assertEquals(List.of("Haus", "tree"), texts(adapter));
        // clearNotes removes the notes of both lists, leaving the adapter empty once it is
        // notified.
        adapter.clearNotes(activity);
        adapter.notifyDataSetChanged();
        assertEquals(0, adapter.getCount());
    }
}
