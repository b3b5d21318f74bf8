/*
 * Achievement awards screen: gives the base activity its awards title string and a new
 * QuizAchievementFragment from each createFragment call.
 */
package com.galmefen.quiz;

import d.n.d.q;

import app.core.quiz.QuizAchievementFragment;
import app.core.quiz.QuizBaseActivity;
import app.core.res.R;

public class QuizAchievementActivity extends QuizBaseActivity {

    @Override
    public int getTitleResId() {
        return R.string.quiz_manager_ui_bilingual_achievement_awards_title;
    }

    @Override
    public q createFragment() {
        return new QuizAchievementFragment();
    }
}
