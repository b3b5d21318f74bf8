/*
 * Gives DAO access to achievement rows, wrapping ORMLite calls so that each SQLException is
 * printed and swallowed instead of thrown. Each filtered query builds a map from column name to
 * required value and hands it to queryForFieldValues, which matches rows where every entry holds.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementItemDao extends BaseDaoImpl<AchievementItem, Integer> {
	AchievementItemDao(ConnectionSource connectionSource, Class<AchievementItem> dataClass) throws SQLException {
			super(connectionSource, dataClass);
	}
		
	/**
	 * On a query failure the immutable empty list is returned, so callers must not add to the
	 * result.
	 */
	public List<AchievementItem>  findAll() {
		List<AchievementItem> ll = Collections.emptyList();
		try {
			ll = queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ll;
	}
	
	public void addItem(AchievementItem _item){
		try {
			this.create(_item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the row count from update, or -1 when the update throws.
	 */
	public int updateItem(AchievementItem _item){
		int res = -1;
		try {
			res = this.update(_item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The map keys are column names, not Java field names, so "received" matches the received
	 * column.
	 */
	public List<AchievementItem> findUnreceived() {
		List<AchievementItem> ll;
		try {
			Map<String,Object> attributes = new HashMap<String, Object>();
			attributes.put("received", false);
			ll = queryForFieldValues(attributes);
		} catch (SQLException e) {
			e.printStackTrace();
			ll = Collections.emptyList();
		}
		return ll;
	}

	public List<AchievementItem> getCompleteAchievements() {
		List<AchievementItem> ll;
		try {
			Map<String,Object> attributes = new HashMap<String, Object>();
			attributes.put("type", 0);
			ll = queryForFieldValues(attributes);
		} catch (SQLException e) {
			e.printStackTrace();
			ll = Collections.emptyList();
		}
		return ll;
	}

	/**
	 * All three conditions must hold: type 0, achID 1 (COMPLETE_1_QUIZ) and received true; an
	 * empty list means that achievement has not been granted or the query failed.
	 */
	public List<AchievementItem> findCompletedFirstQuiz() {
		List<AchievementItem> ll;
		try {
			Map<String,Object> attributes = new HashMap<String, Object>();
			attributes.put("type", 0);
			attributes.put("achID", AchievementItem.AchievementId.COMPLETE_1_QUIZ.getX());
			attributes.put("received", true);
			ll = queryForFieldValues(attributes);
		} catch (SQLException e) {
			e.printStackTrace();
			ll = Collections.emptyList();
		}
		return ll;
	}


	public List<AchievementItem> getCorrectAchievements() {
		List<AchievementItem> ll;
		try {
			Map<String,Object> attributes = new HashMap<String, Object>();
			attributes.put("type", 1);
			ll = queryForFieldValues(attributes);
		} catch (SQLException e) {
			e.printStackTrace();
			ll = Collections.emptyList();
		}
		return ll;
	}

	/**
	 * A delete builder with no where clause removes every row in the table.
	 */
	public void deleteAll() {
		DeleteBuilder<AchievementItem, Integer> deleteBuilder = deleteBuilder();
		try {
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
