package com.torvibex.container.exchange;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the import/export of one kind of user data (e.g. notes) provides: the broadcast actions,
 * the JSON form of the data, the file name prefix and the texts and progress shown around it.
 */
public interface ImportExportHandler {

    String getImportAction();

    String getExportAction();

    /**
     * Stores the data of the JSON object; returns null when it was imported, else an error text
     * ("" for the handler's own import error message).
     */
    String importNotes(JSONObject jsonObject) throws JSONException;

    JSONObject exportNotes();

    String getFilePrefix();

    void showNotesDialog(FragmentActivity activity);

    void refreshAfterImport(FragmentActivity activity);

    String getImportErrorMessage();

    String getImportDoneMessage();

    String getWrongFileMessage();
}
