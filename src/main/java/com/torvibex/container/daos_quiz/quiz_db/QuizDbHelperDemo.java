/*
 * Subclass that builds the helper with a null context.
 */
package com.torvibex.container.daos_quiz.quiz_db;

public class QuizDbHelperDemo extends QuizDbHelper{
    private static QuizDbHelperDemo instance = null;

    protected QuizDbHelperDemo() {
        super(null);
    }
}
