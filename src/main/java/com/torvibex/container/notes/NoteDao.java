/*
 * ORMLite DAO for Note rows, which addresses a note by its global_id and list_id pair rather than
 * its generated id. saveNote works as an upsert: empty text deletes the matching rows, otherwise
 * it updates their content and inserts the note when no row matched. findNote and hasNote look a
 * note up, and clearNote and saveNotes are built on saveNote.
 */
package com.torvibex.container.notes;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.List;

public class NoteDao extends BaseDaoImpl<Note, Integer> {
	
	public NoteDao(ConnectionSource connectionSource, Class<Note> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public Note findNote(int gId, int lId) throws SQLException {
		String col_name = "content";
		// Only the content column is selected, so fields such as blob and time are left unset on
		// the returned note.
		PreparedQuery<Note> preparedQuery = queryBuilder().selectColumns(col_name)
							.where().eq("global_id", gId).and().eq("list_id", lId)
							.prepare();
		List<Note> notes = query(preparedQuery);
		Log.e("chist", "count = " + notes.size());
		// With several matches the first row is returned; with none, null.
		return notes.isEmpty() == true ? null: notes.get(0);
	}

	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	public List<Note> getAllNotes() {
		List<Note> list = null;
		try {
			list = queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public void saveNote(Note note) throws SQLException {
		try {
			if ("".equals(note.getContentText())) {
				DeleteBuilder<Note, Integer> deleteBuilder = deleteBuilder();
				deleteBuilder.where().eq("global_id", note.getGlobalId()).and().eq("list_id", note.getListId());
				deleteBuilder.delete();
			} else {
				UpdateBuilder<Note, Integer> updateBuilder = updateBuilder();
				updateBuilder.where().eq("global_id", note.getGlobalId()).and().eq("list_id", note.getListId());
				// Only content is changed, stored as UTF-8; blob and time of an existing row stay
				// as first saved.
				updateBuilder.updateColumnValue("content", note.getContentText().getBytes("utf-8"));
				int raws_affected = updateBuilder.update();
				// No row had this id pair, so the whole note, blob and time included, is inserted.
				if (raws_affected == 0) {
					create(note);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void saveNotes(List<Note> notes) throws SQLException {
		for (Note note: notes) {
			saveNote(note);
		}
	}

	public void deleteAll() throws SQLException {
		// No where clause: every note is deleted.
		DeleteBuilder<Note, Integer> deleteBuilder = deleteBuilder();
		deleteBuilder.delete();
	}

    /**
     * Saving empty text goes down the delete branch of saveNote, so clearing removes the note's
     * rows; null is ignored.
     */
    public void clearNote(Note note) throws SQLException {
        if (note != null) {
            note.setContent("");
            saveNote(note);
        }
    }

    public boolean hasNote(int gId, int lId) throws SQLException {
        return findNote(gId, lId) != null;
    }
}
