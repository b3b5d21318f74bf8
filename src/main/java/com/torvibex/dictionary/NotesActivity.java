/*
 * Lists the notes of the open dictionary through NotesAdapter, with the layout's empty view shown
 * when there are none. A tap hands the note's WordItem and the same session to NoteLauncher.
 * onResume redraws the list each time the screen returns to the front.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.notes.NoteLauncher;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.NotesAdapter;

import java.sql.SQLException;

/**
 * All notes of the open dictionary; a tap opens the note.
 */
public class NotesActivity extends ActionBarActivity {

    private NotesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DictionaryManager2 session = LaunchApplication.getInstance().getReadySession(this);
        // Closes at once when the session is not ready, before any layout or adapter is set up, so
        // adapter stays null on that path.
        if (!session.isReady()) {
            finish();
            return;
        }
        setContentView(R.layout.notes_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            adapter = new NotesAdapter(this, session.getCurrentDictionary());
        } catch (SQLException e) {
            // A database failure is rethrown unchecked, so the screen fails instead of showing an
            // empty list.
            throw new IllegalStateException(e);
        }
        AdapterViewWrapper list = AdapterViewWrapper.createFor(findViewById(R.id.list));
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterViewWrapper.ItemClickListener() {
            @Override
            public void onItemClick(AdapterViewWrapper adapterView, View view, int position, long id) {
                // session is captured as final so the click handler uses the session this screen
                // was built with.
                new NoteLauncher().openNote(NotesActivity.this, (WordItem) adapter.getItem(position), session);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers the early finish in onCreate, where no adapter is made.
        if (adapter != null) {
            // Redraws the rows on every return to this screen, e.g. after a note opened from it
            // closes.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
