/*
 * Opens the per-product quiz SQLite database through ORMLite and hands out one lazily built DAO
 * for each of its three tables. getInstance keeps a single helper, and each DAO getter builds its
 * DAO on first use from the shared connection source. Closing the helper drops the cached DAOs so
 * later getters build fresh ones.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.sql.SQLException;

public class QuizDbHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Only the first getInstance call's context is used; later contexts are ignored.
	 */
	private static QuizDbHelper instance = null;
	private QuizItemDao quizItemDao = null;
	private AchievementItemDao achievementItemDao = null;
	private QuizParamDao quizParamDao = null;
	
	
	QuizDbHelper(Context context) {
		// The database name is "quiz" followed by the current product id, so each product has its
		// own file; schema version is 1.
		super(context, "quiz" + LaunchApplication.getCurrentProduct().id, null, 1);
	}

	

	public static QuizDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new QuizDbHelper(context);
		}
		return instance;
	}
	
	/**
	 * Returns null if building the DAO threw, and the next call tries again.
	 */
	public QuizItemDao getQuizItemDao() {
		if(null == quizItemDao) {
			try {
				quizItemDao = new QuizItemDao(getConnectionSource(), QuizItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return quizItemDao;
	}

	public AchievementItemDao getAchievementItemDao() {
		if(null == achievementItemDao) {
			try {
				achievementItemDao = new AchievementItemDao(getConnectionSource(), AchievementItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return achievementItemDao;
	}

	public QuizParamDao getQuizParamDao() {
		if(null == quizParamDao) {
			try {
				quizParamDao = new QuizParamDao(getConnectionSource(), QuizParam.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return quizParamDao;
	}

	/**
	 * Clearing the DAOs after closing makes each getter rebuild against a new connection source.
	 */
	@Override
	public void close() {
		super.close();
		quizItemDao = null;
		achievementItemDao = null;
		quizParamDao = null;
	}

	/**
	 * Runs only when the database file is first created; if a table cannot be created, the error
	 * is rethrown as a RuntimeException.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// create the tables
		try {
			TableUtils.createTable(connectionSource, QuizItem.class);
			TableUtils.createTable(connectionSource, AchievementItem.class);
			TableUtils.createTable(connectionSource, QuizParam.class);
			Log.e("quiz", "creating DB " + getDatabaseName());
		} catch (SQLException e) {
			Log.e("quiz", "error creating DB " + getDatabaseName());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,ConnectionSource connectionSource, int i, int i1) {

	}
}
