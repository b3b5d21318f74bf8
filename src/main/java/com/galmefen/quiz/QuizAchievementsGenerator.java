package com.galmefen.quiz;

import app.core.quiz.QuizAchievement;
import app.core.quiz.QuizAchievementCategory;
import app.core.quiz.QuizAchievementsGeneratorApi;
import app.core.quiz.model.prepack.AchievementInfo;
import app.core.quiz.model.prepack.PrepackInfo;
import app.core.quiz.model.prepack.PrepackInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link QuizAchievementsGeneratorApi} that builds achievements from the prepack info
 */

public class QuizAchievementsGenerator implements QuizAchievementsGeneratorApi {

    public final PrepackInfoProvider prepackInfoProvider;

    /**
     * Filled once from prepack info and never cleared, so later prepack changes are not picked up.
     */
    public final List<QuizAchievement> achievements;

    public QuizAchievementsGenerator(PrepackInfoProvider prepackInfoProvider) {
        this.prepackInfoProvider = prepackInfoProvider;
        this.achievements = new ArrayList<>();
    }

    /**
     * Get the list of all achievements from the prepack info. The list is built on the first call
     * and cached; every call returns a copy of it.
     *
     * @return list of {@link QuizAchievement}
     */
    @Override
    public List<QuizAchievement> getAchievements() {
        // An empty list doubles as "not built yet". A prepack with zero achievements is therefore
        // re-read on every call.
        if(this.achievements.isEmpty()) {
            final PrepackInfo prepackInfo = this.prepackInfoProvider.getPrepackInfo();
            if(prepackInfo == null) {
                throw new IllegalArgumentException("Prepack info could be null");
            }
            final AchievementInfo[] achievementsInfo = prepackInfo.achievements;
            if(achievementsInfo == null) {
                throw new IllegalArgumentException("Prepack achievementsInfo could be null");
            }
            // One achievement per prepack entry, in prepack order, each created with its flag
            // false.
            for (AchievementInfo item : achievementsInfo) {
                this.achievements.add(new QuizAchievement(
                        item.key,
                        item.selectedMode,
                        getCategoryType(item.type),
                        false));
            }
        }
        return new ArrayList<>(this.achievements);
    }

    private QuizAchievementCategory getCategoryType(String type) {
        // A null type throws NullPointerException from the switch. Any other unknown type throws
        // IllegalArgumentException.
        switch (type) {
            case "effort":
                return QuizAchievementCategory.QUIZZES;
            case "expertise":
                return QuizAchievementCategory.QUESTIONS;
            default:
                throw new IllegalArgumentException("Invalid type");
        }
    }
}
