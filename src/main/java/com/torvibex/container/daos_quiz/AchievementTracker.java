/*
 * Decides which stored achievements to unlock after quiz events, and marks them received in the
 * database. Callers use checkFullEntryShown, checkCorrectAnswer after each answer, and
 * checkQuizCompleted at the end of a quiz. Each of these calls loads the achievements not yet
 * received, tests each one against its own condition in an else-if chain keyed by id, and passes
 * matches to unlock. Quiz-completion and first-try counters live only in this instance, while the
 * day streak and the full-entry count come from the single parameter row. Every check returns the
 * same list of everything this tracker has unlocked so far.
 */
package com.torvibex.container.daos_quiz;

import android.util.Log;

import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem.AchievementId;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItemDao;
import com.torvibex.container.daos_quiz.quiz_db.QuizItem;
import com.torvibex.container.daos_quiz.quiz_db.QuizParam;
import com.torvibex.container.daos_quiz.quiz_db.QuizParamDao;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AchievementTracker {
    private final AchievementItemDao achievementDao;
    private final QuizParamDao paramDao;
    /**
     * Shared by every check method and never cleared, so each returned list also holds
     * achievements unlocked by earlier calls on this tracker.
     */
    private final ArrayList<AchievementItem> unlockedAchievements = new ArrayList<>();
    /**
     * Compared for exact equality with the answered count to decide ANSWER_ALL.
     */
    private final int totalQuestions;
    /**
     * Counts checkQuizCompleted calls on this instance only; it starts at 0 and is not stored.
     */
    private int completedQuizzes;
    /**
     * Counts questions answered right on the first try across checkCorrectAnswer calls on this
     * instance; it is not stored.
     */
    private int firstTimeRightCount;

    public AchievementTracker(AchievementItemDao achievementDao, QuizParamDao paramDao, int totalQuestions) {
        this.achievementDao = achievementDao;
        this.paramDao = paramDao;
        this.totalQuestions = totalQuestions;
        this.completedQuizzes = 0;
        this.firstTimeRightCount = 0;
    }

    private int countCorrect(List<QuizItem> quiz) {
        int correct = 0;
        for (QuizItem item : quiz) {
            // isWasAnswer marks a correctly answered item; the attempt count is ignored here.
            if (item.isWasAnswer()) correct++;
        }
        return correct;
    }

    private void unlock(AchievementItem achievement) {
        // The flag is set before the update. If the update does not report exactly one row, the
        // object stays marked received in memory but is only logged and left out of the returned
        // list.
        achievement.setReceived(true);
        if (achievementDao.updateItem(achievement) != 1) {
            Log.e("quiz", "updateAchievement: ");
        } else {
            unlockedAchievements.add(achievement);
        }
    }

    // Updates the consecutive-day practice counter; returns the new count when practice
    // continues from yesterday, otherwise 1.
    private int updatePracticeStreak() {
        int count = 1;
        QuizParam param = paramDao.findFirst();
        Calendar cal = new GregorianCalendar();
        cal.setTime(param.getLastDayStart());
        // Encodes a day as year*1000 plus day-of-year. Day-of-year never exceeds 366, so day 45 of
        // year Y becomes Y*1000+45 and two different days never share a value.
        int lastDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        cal.setTime(new Date());
        int today = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        // Subtracting one DATE rolls back across the year boundary. On 1 January, for example,
        // yesterday becomes the last day of the previous year rather than day 0.
        cal.add(Calendar.DATE, -1);
        int yesterday = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);

        // Neither today nor yesterday means the streak broke, so it restarts at 1 from today. When
        // lastDay is already today nothing is written and 1 is returned, so a second call on the
        // same day, even within one checkQuizCompleted loop, also gets 1.
        if (lastDay != today && lastDay != yesterday) {
            param.setLastDayStart(new Date());
            param.setQuizDayPractise(1);
            paramDao.updateParam(param);
        } else if (lastDay == yesterday) {
            param.setLastDayStart(new Date());
            param.setQuizDayPractise(param.getQuizDayPractise() + 1);
            count = param.getQuizDayPractise();
            paramDao.updateParam(param);
        }
        return count;
    }

    private int countFirstTimeCorrect(List<QuizItem> quiz) {
        int count = 0;
        for (QuizItem item : quiz) {
            // Counts only items right at the first attempt; a correct answer with numTry 2 is not
            // counted.
            if (item.isWasAnswer() && item.getNumTry() == 1) count++;
        }
        return count;
    }

    private boolean isRightOnAttempt(int attempt, QuizItem item) {
        // numTry must equal attempt exactly, so a correct answer at attempt 3 matches neither 2
        // nor 4.
        return item.isWasAnswer() && item.getNumTry() == attempt;
    }

    public List<AchievementItem> checkFullEntryShown() {
        List<AchievementItem> allUnreceived = achievementDao.findUnreceived();
        for (AchievementItem achievement : allUnreceived) {
            // The parameter row is read again for each achievement. The thresholds use >=, so a
            // count that passed 10 earlier still unlocks SEE_FULL_ENTRY_10 on a later call.
            if (achievement.getAchievementId() == AchievementId.SEE_FULL_ENTRY_FIRST.getX() && paramDao.findFirst().getQtySeeFullEntry() >= 1) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.SEE_FULL_ENTRY_10.getX() && paramDao.findFirst().getQtySeeFullEntry() >= 10) {
                unlock(achievement);
            }
        }
        return unlockedAchievements;
    }

    public List<AchievementItem> checkCorrectAnswer(int answeredCount, QuizItem currentQuestion) {
        // The counter is raised before the loop so RIGHT_FIRST_TIME_10 sees the current question;
        // the tenth first-try answer unlocks it in the same call.
        if (currentQuestion.isWasAnswer() && currentQuestion.getNumTry() == 1) {
            firstTimeRightCount++;
        }

        List<AchievementItem> allUnreceived = achievementDao.findUnreceived();
        for (AchievementItem achievement : allUnreceived) {
            if (achievement.getAchievementId() == AchievementId.RIGHT_FIRST_TIME.getX() && isRightOnAttempt(1, currentQuestion)) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_10.getX() && answeredCount >= 10) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_20.getX() && answeredCount >= 20) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_50.getX() && answeredCount >= 50) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_100.getX() && answeredCount >= 100) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_200.getX() && answeredCount >= 200) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_300.getX() && answeredCount >= 300) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.ANSWER_ALL.getX() &&
                    !LaunchApplication.isDemoMode() && answeredCount == totalQuestions) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.RIGHT_AT_LAST_ONCE.getX() && isRightOnAttempt(2, currentQuestion)) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.RIGHT_AT_LAST_THREE.getX() && isRightOnAttempt(4, currentQuestion)) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.RIGHT_AT_LAST_FIVE.getX() && isRightOnAttempt(6, currentQuestion)) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.RIGHT_FIRST_TIME_10.getX() && firstTimeRightCount >= 10) {
                unlock(achievement);
            }
        }
        return unlockedAchievements;
    }

    public List<AchievementItem> checkQuizCompleted(ArrayList<QuizItem> quiz) {
        // Raised before the checks, so the first call sees 1. The COMPLETE thresholds use ==, so
        // each fires only on the call that reaches its exact count.
        completedQuizzes++;
        List<AchievementItem> allUnreceived = achievementDao.findUnreceived();
        for (AchievementItem achievement : allUnreceived) {
            if (achievement.getAchievementId() == AchievementId.COMPLETE_1_QUIZ.getX() && completedQuizzes == 1) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.COMPLETE_3_QUIZ.getX() && completedQuizzes == 3) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.COMPLETE_5_QUIZ.getX() && completedQuizzes == 5) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.COMPLETE_10_QUIZ.getX() && completedQuizzes == 10) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.PRACTISE_2_DAY.getX() && updatePracticeStreak() == 2) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.PRACTISE_5_DAY.getX() && updatePracticeStreak() == 5) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.PRACTISE_7_DAY.getX() && updatePracticeStreak() == 7) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.RIGHT_FIRST_TIME_5_QUESTION.getX() && countFirstTimeCorrect(quiz) == 5) {
                unlock(achievement);
            } else if (achievement.getAchievementId() == AchievementId.GET_QUIZ_FIRST_TIME.getX() && countCorrect(quiz) == 5) {
                unlock(achievement);
            }
        }
        return unlockedAchievements;
    }
}
