/*
 * Defines the ORMLite-mapped row for the "quizItems" table, holding one quiz word with its list
 * and word indexes, a byte payload, show time, answered flag and try count. QuizItemDao creates
 * these rows, either directly or from WordItem objects, and reads them back.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "quizItems")
public class QuizItem {
	
	@DatabaseField(columnName = "_id", generatedId = true)
        private int Id;

	/**
	 * globalId, listId and wordId come from WordItem's global index, list id and index when built
	 * by QuizItemDao.addWordItem.
	 */
	@DatabaseField(columnName = "global_id", dataType = DataType.INTEGER )
	private int globalId;

	@DatabaseField(columnName = "list_id", dataType = DataType.INTEGER )
	private int listId;
	@DatabaseField(columnName = "word_id", dataType = DataType.INTEGER )
	private int wordId;
	@DatabaseField(columnName = "name", dataType = DataType.STRING )
	private String name;
	
	/**
	 * Stored as a primitive long; new items from QuizItemDao start at 0.
	 */
	@DatabaseField(columnName = "last_show_time", dataType = DataType.LONG)
	private long last_time_show;

	@DatabaseField(columnName = "answered", dataType = DataType.BOOLEAN)
	private boolean was_answer;

	/**
	 * Stored as a BYTE_ARRAY column; the array reference is kept as passed.
	 */
	@DatabaseField(columnName = "blob", dataType = DataType.BYTE_ARRAY)
	private byte[] blob;

	@DatabaseField(columnName = "try", dataType = DataType.INTEGER)
	private int num_try;

		
	public QuizItem() {
		
	}

	/**
	 * last_time_show is a Long unboxed into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public QuizItem(int global_id, int list_id, int word_id, byte[] blob, String name, Long last_time_show, boolean was_answer, int num_try) {
		this.globalId = global_id;
		this.listId = list_id;
		this.wordId = word_id;
		this.name = name;
		this.last_time_show = last_time_show;
		this.was_answer = was_answer;
		this.blob = blob;
		this.num_try = num_try;
	}

	public void setWordId(int word_id) {
		this.wordId = word_id;
	}

	/**
	 * Passing null throws NullPointerException on unboxing.
	 */
	public void setLastTimeShow(Long time) {
		this.last_time_show = time;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setWasAnswer(boolean was_answer) {this.was_answer = was_answer; }

	public void setBlob(byte[] buf) {
		this.blob = buf;
	}

	public byte[] getBlob() {
		return blob;
	}

	public int getGlobalId() {
		return globalId;
	}

	public void setGlobalId(int globalId) {
		this.globalId = globalId;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Long getLastTimeShow() { return last_time_show; }

	public void setNumTry(int num_try) { this.num_try = num_try; }

	public boolean isWasAnswer() {
		return was_answer;
	}

	public int getNumTry() {
		return num_try;
	}
}
