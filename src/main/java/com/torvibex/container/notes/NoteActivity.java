/*
 * Base of the note screens: it reads the note's ids and blob from the launching intent and adds a
 * NoteFragment for them to a container.
 */
package com.torvibex.container.notes;

import com.torvibex.ActionBarActivity;

public abstract class NoteActivity extends ActionBarActivity {

    void showFragment(int containerViewId) {
        // A missing id extra becomes -1.
        NoteFragment fragment = NoteFragment.newInstance(getIntent().getIntExtra("notes_gid", -1),
                getIntent().getIntExtra("notes_lid", -1),
                getIntent().getByteArrayExtra("notes_blob"));
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment).commit();
    }
}
