/*
 * Phone note screen: a full activity with a tinted action bar, a title built from the "note_for"
 * string and the intent's "word" extra, and the NoteFragment in the phone container.
 */
package com.torvibex.container.notes;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ResourceHelper;

public class NoteActivityPhone extends NoteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_activity_phone);

        // The action bar may be absent depending on the theme, so each call is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourceHelper.getColor("note_fragment_background")));
            getSupportActionBar().setTitle(ResourceHelper.getString("note_for", new Object[]{getIntent().getStringExtra("word")}));

        }

        showFragment(R.id.note_fragment_container_phone);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up finishes the activity; the item is still passed to super and its result returned.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
