/*
 * Editor for one note. Its arguments carry the global id, list id and blob, and on view creation
 * it loads any stored text through NotesStore and NoteDao into the EditText. The toolbar's save
 * item stores the text and closes the editor, finishing the activity on phones and removing the
 * fragment on tablets. onPause saves again, so leaving the screen in any way keeps the text. Each
 * save builds a new Note, and NoteDao decides whether to update, insert or delete.
 */
package com.torvibex.container.notes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class NoteFragment extends Fragment {

	private int globalId;
	private int listId;
	private byte[] blob;
	private EditText editText = null;
	/**
	 * Overwritten by each load and save; nothing else reads it.
	 */
	private Note note = null;
	/**
	 * Set when loading threw; it stops an empty editor from deleting a note that may exist but
	 * could not be read.
	 */
	private boolean loadFailed = false;

	/**
	 * The argument keys here must match those read in onCreate.
	 */
	public static NoteFragment newInstance(int gId, int lId, byte[] blob) {
		NoteFragment f = new NoteFragment();
		Bundle args = new Bundle();
		args.putInt("global_id", gId);
		args.putInt("list_id", lId);
		args.putByteArray("blob", blob);
		f.setArguments(args);
		return f;

	}

    private Toolbar.OnMenuItemClickListener createToolbarListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                switch(item.getItemId()) {
                    case R.id.note_toolbar_save:
                        saveNote();
                        if (!DeviceUtils.isTablet()) {
                            NoteFragment.this.getActivity().finish();
                        } else {
                            // Removing the fragment pauses it, so onPause saves the same text
                            // again, which just rewrites the same content.
                            NoteFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(NoteFragment.this).commit();
                            // Lets the host activity rebuild its options menu now that the editor
                            // is gone.
                            NoteFragment.this.getActivity().supportInvalidateOptionsMenu();
                        }
                        handled = true;
                        break;
                }

                return handled;
            }
        };
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the ids stay 0 and the blob null.
		if (getArguments() != null) {
			globalId = getArguments().getInt("global_id");
			listId = getArguments().getInt("list_id");
			blob = getArguments().getByteArray("blob");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_note, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.note_toolbar);
        toolbar.inflateMenu(R.menu.note_menu);
        toolbar.setOnMenuItemClickListener(createToolbarListener());

		editText = (EditText) view.findViewById(R.id.note_et);
		editText.setText(loadNoteText());
		// Puts the cursor after the loaded text.
		editText.setSelection(editText.getText().length());
		return view;
	}

    /**
     * Trimming turns whitespace-only text into an empty note, which NoteDao deletes. A database
     * error is logged and the text is not saved. Empty text is not saved if the note could not be loaded.
     */
    private void saveNote() {
		String textToSave = editText.getText().toString().trim();
		if (loadFailed && textToSave.isEmpty()) {
			return;
		}
		try {
			// For example, text "  " trims to "", and NoteDao then deletes any stored note for
			// this id pair.
			note = new Note(globalId, listId, blob, textToSave);
			NotesStore.getHelper(getContext()).getDao().saveNote(note);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A database or decoding error leaves the editor empty and marks the load as failed.
	 */
	private CharSequence loadNoteText() {
		String content = "";
		try {
			NotesDbHelper dbHelper =  NotesStore.getHelper(getContext());
			NoteDao dao = dbHelper.getDao();
			note = dao.findNote(globalId, listId);
			if (note != null) {
				content = note.getContentText();
			}
		} catch (SQLException e) {
			loadFailed = true;
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			loadFailed = true;
			e.printStackTrace();
		}
		return new SpannableStringBuilder(content);
	}

	@Override
	public void onPause() {
		// Saves before super so the text is stored whatever the reason for the pause.
		saveNote();
		super.onPause();
	}

}
