package com.torvibex.container.daos_quiz.ui;

/**
 * actions on quiz menu items which can be implemented by activity
 */
public enum  QuizAction {
        /**
         * Menu buttons send START, ACHIEVEMENTBADGES and CLEARPROGRESS to the host activity.
         */
        START,              // start quiz
        QUESTTIONCOMPLETED, // question is answered
        ACHIEVEMENTBADGES,  // show achivements
        CLEARPROGRESS,      // clear progress
}
