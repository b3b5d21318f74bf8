/*
 * SQLite open helper for the notes database, at version 1: it creates the notes table on first
 * open and hands out one cached NoteDao. close drops the cached DAO so the next getDao builds a
 * new one on the current connection source. onUpgrade does nothing.
 */
package com.torvibex.container.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class NotesDbHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "shdd_notes";
	private static final int DATABASE_VERSION = 1;

	private NoteDao dao = null;
	
	public NotesDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Built on first call and reused until close.
	 */
	public NoteDao getDao() throws SQLException {
		if (dao == null) {
			dao = new NoteDao(getConnectionSource(), Note.class);
		}
		return dao;
	}

	@Override
	public void close() {
		super.close();
		dao = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource source) {
		try {
			TableUtils.createTable(source, Note.class);
		} catch (SQLException e) {
			Log.e("shdd", "error creating DB " + DATABASE_NAME);
			// onCreate cannot throw checked exceptions, so the SQL error is rethrown unchecked and
			// database creation fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source,	int oldVersion, int newVersion) {
	}

}
