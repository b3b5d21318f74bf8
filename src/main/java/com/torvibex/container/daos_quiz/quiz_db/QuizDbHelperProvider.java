/*
 * Returns the shared QuizDbHelper singleton for the given context.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import android.content.Context;

public class QuizDbHelperProvider {
	public static QuizDbHelper getHelper(Context c) {
		return QuizDbHelper.getInstance(c);
	}
}
