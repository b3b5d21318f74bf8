/*
 * Quiz progress screen: gives the base activity the progress title string and a new
 * QuizStatisticFragment from each createFragment call.
 */
package com.galmefen.quiz;

import d.n.d.q;

import app.core.quiz.QuizBaseActivity;
import app.core.quiz.QuizStatisticFragment;
import app.core.res.R;

public class QuizStatisticActivity extends QuizBaseActivity {
    @Override
    public int getTitleResId() {
        return R.string.quiz_manager_ui_bilingual_progress_title;
    }

    @Override
    public q createFragment() {
        return new QuizStatisticFragment();
    }
}
