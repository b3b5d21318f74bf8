/*
 * Tablet note screen: the NoteFragment goes into the tablet container and the title view shows the
 * "note_for" string with the intent's "word" extra.
 */
package com.torvibex.container.notes;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ResourceHelper;

/**
 * Note screen for tablets; tapping the transparent area around the note closes it
 */

public class NoteActivityTablet extends NoteActivity {

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute requires.
     */
    public void onClickTransparentView(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_activity_tablet);
        showFragment(R.id.note_fragment_container_tablet);

        // Touches outside the window do not close it; closing goes through the transparent view.
        setFinishOnTouchOutside(false);

        TextView note_for = ((TextView) findViewById(R.id.note_activity_tablet_title));
        note_for.setText(ResourceHelper.getString("note_for", new Object[]{getIntent().getStringExtra("word")}));
    }
}
