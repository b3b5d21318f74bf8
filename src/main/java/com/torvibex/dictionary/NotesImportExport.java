/*
 * Moves the user's notes between the note store and JSON for the import/export flow. exportNotes
 * reads every stored note into an array under the current product's id, and importNotes reads the
 * array under that same key and saves the parsed notes. The progress panel is shown by
 * showNotesDialog and hidden by refreshAfterImport, so those two bracket an import. The other
 * methods supply the action names, file prefix and message strings that the handler interface asks
 * for.
 */
package com.torvibex.dictionary;

import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.exchange.ImportExportHandler;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.notes.Note;
import com.torvibex.container.notes.NoteDao;
import com.torvibex.container.notes.NotesStore;
import com.evrivo.widget.ImportProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotesImportExport implements ImportExportHandler {

    /**
     * The same dialog instance is shown by showNotesDialog and later hidden by refreshAfterImport.
     */
    private final ImportProgressDialog panel = new ImportProgressDialog();

    @Override
    public String getImportAction() {
        return "IMPORT_NOTES_ACTION";
    }

    @Override
    public void refreshAfterImport(FragmentActivity activity) {
        // Asks the activity to rebuild its options menu after the import, then hides the panel
        // that showNotesDialog opened.
        activity.invalidateOptionsMenu();
        panel.hide();
    }

    @Override
    public String getExportAction() {
        return "EXPORT_NOTES_ACTION";
    }

    @Override
    public String importNotes(JSONObject jsonObject) throws JSONException {
        // Stays null when the import succeeds; any non-null value returned marks the import as
        // failed.
        String errorMessage = null;
        try {
            NoteDao repository = NotesStore.getHelper(LaunchApplication.getInstance()).getDao();
            List<Note> notes = new ArrayList<>();

            // Only the array under the current product's id is read. If that key is missing or is
            // not an array, getJSONArray throws a JSONException, which reaches the caller.
            JSONArray notesArray = jsonObject.getJSONArray(LaunchApplication.getCurrentProduct().productId);
            for (int i = 0; i < notesArray.length(); i++) {
                notes.add(Note.fromJson(notesArray.getJSONObject(i)));
            }

            // An empty array saves nothing and counts as a failure, not a success.
            if (!notes.isEmpty()) {
                repository.saveNotes(notes);
            } else {
                errorMessage = "";
            }
        } catch (SQLException | com.google.android.vending.licensing.util.Base64DecoderException e) {
            e.printStackTrace();
            errorMessage = "";
        }

        return errorMessage;
    }

    @Override
    public JSONObject exportNotes() {
        JSONObject result = new JSONObject();
        try {
            List<Note> notes = NotesStore.getHelper(LaunchApplication.getInstance()).getDao().getAllNotes();
            // With a null or empty note list the result stays an empty object, with no product
            // key.
            if (notes != null && !notes.isEmpty()) {
                JSONArray notesArray = new JSONArray();
                for (Note note : notes) {
                    notesArray.put(note.toJson());
                    // Each pass stores the same array under the product id, so after the loop the
                    // key holds every note.
                    result.putOpt(LaunchApplication.getCurrentProduct().productId, notesArray);
                }
            }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getFilePrefix() {
        return "notes_";
    }

    @Override
    public void showNotesDialog(FragmentActivity activity) {
        panel.show(activity);
    }

    @Override
    public String getImportErrorMessage() {
        return ResourceHelper.getString(R.string.notes_problem_with_import_file);
    }

    @Override
    public String getImportDoneMessage() {
        return ResourceHelper.getString(R.string.notes_import_is_done);
    }

    @Override
    public String getWrongFileMessage() {
        return ResourceHelper.getString(R.string.notes_import_file_wrong);
    }
}
