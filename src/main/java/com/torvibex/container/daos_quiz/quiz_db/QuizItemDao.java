/*
 * Gives DAO access to quiz rows, converting WordItem objects into new QuizItem rows and reading
 * all or only answered rows. Errors are printed and swallowed, except in addItems, which lets
 * SQLException reach the caller.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.evrivo.core.WordItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuizItemDao extends BaseDaoImpl<QuizItem, Integer> {
	

	
	
	public QuizItemDao(ConnectionSource connectionSource, Class<QuizItem> dataClass) throws SQLException {
			super(connectionSource, dataClass);
	}
		
	/**
	 * Builds a fresh, unanswered item with show time 0 and 0 tries; the engine bytes become the
	 * blob and the word becomes the name.
	 */
	private void addWordItem(WordItem _item){
		try {
			QuizItem qi = new QuizItem(_item.getGlobalIndex(), _item.getListId(), _item.getIndex(), _item.getEngine(), _item.getWord(), 0L, false, 0);
			this.create(qi);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public List<QuizItem>  findAll() {
		List<QuizItem> ll = Collections.emptyList();
		try {
			ll = queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ll;
	}

	/**
	 * Stops at the first failing create and throws; rows created before it stay in the table.
	 */
	public void addItems(List<QuizItem> _item) throws SQLException {
		for(QuizItem qi: _item){
			this.create(qi);
		}
	}

	public List<QuizItem>  findAnswered() {
		List<QuizItem> ll;
		try {
			Map<String,Object> attributes = new HashMap<String, Object>();
			attributes.put("answered", true);
			ll = queryForFieldValues(attributes);
		} catch (SQLException e) {
			e.printStackTrace();
			ll = Collections.emptyList();
		}
		return ll;
	}

	/**
	 * Because addWordItem swallows failures, a failed item is skipped and the loop continues.
	 */
	public void addWordItems(List<WordItem> _item) {
		for(WordItem wi: _item){
			addWordItem(wi);
		}
	}

	/**
	 * Removes every row, as no where clause is set.
	 */
	public void deleteAll() {
		DeleteBuilder<QuizItem, Integer> deleteBuilder = deleteBuilder();
		try {
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
