/*
 * Quiz-taking screen: gives the base activity the take-quiz title string and a new QuizFragment
 * from each createFragment call.
 */
package com.galmefen.quiz;

import d.n.d.q;

import app.core.quiz.QuizBaseActivity;
import app.core.quiz.QuizFragment;
import app.core.res.R;

/**
 * This activity is for taking part in test
 */
public class QuizActivity extends QuizBaseActivity {
    @Override
    public int getTitleResId() {
        return R.string.quiz_manager_ui_bilingual_take_quiz_title;
    }

    @Override
    public q createFragment() {
        return new QuizFragment();
    }
}
