/*
 * Gives DAO access to quiz parameter rows, treating the first row returned by queryForAll as the
 * current parameters. Each ORMLite call is wrapped so that a SQLException is printed and
 * swallowed.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class QuizParamDao extends BaseDaoImpl<QuizParam, Integer> {

    QuizParamDao(ConnectionSource connectionSource, Class<QuizParam> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Calls queryForAll twice when rows exist; returns null when the table is empty or the query
     * fails, so callers must check for null.
     */
    public QuizParam findFirst() {
        QuizParam l = null;
        try {
            l = queryForAll().size() == 0 ? null : queryForAll().get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return l;
    }


    public void addParam(QuizParam _item) {
        try {
            this.create(_item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        DeleteBuilder<QuizParam, Integer> deleteBuilder = deleteBuilder();
        try {
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the row matching the item's generated Id; a failure is printed and the caller is not
     * told.
     */
    public void updateParam(QuizParam _item) {
        try {
            this.update(_item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
