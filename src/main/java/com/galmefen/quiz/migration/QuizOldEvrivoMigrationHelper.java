/*
 * Moves quiz results from per-dictionary legacy databases, named "quiz" plus the dictionary id,
 * into the current quiz model. migrate() collects the dictionaries whose ids are not in
 * completedIds and reads each one's achievement and statistic records. Achievements are merged
 * into the prepack list through its key links, and statistics become per-quiz word statistics;
 * both go to QuizManager.applyMigration via the callback. A finished dictionary has its legacy
 * tables cleared and its id saved to settings so later runs skip it. When the last pending
 * dictionary is done, completedIds absorbs the whole batch and migrationSubject is given TRUE.
 */
package com.galmefen.quiz.migration;

import android.content.Context;

import com.galmefen.quiz.QuizProgress;

import d.u.p;

import app.core.dictionary.Dictionary;
import app.core.dictionary.DictionaryManager;
import app.core.dictionary.DictionaryManagerApi;
import app.core.quiz.QuizAchievement;
import app.core.quiz.QuizAchievementsGeneratorApi;
import app.core.quiz.QuizManager;
import app.core.quiz.QuizProgressListFactoryApi;
import app.core.quiz.migration.MigrationHelper;
import app.core.quiz.model.QuizProgressState;
import app.core.quiz.model.QuizProgressStateImpl;
import app.core.quiz.model.QuizStatistics;
import app.core.quiz.model.QuizStatisticsImpl;
import app.core.quiz.model.QuizWordStatistics;
import app.core.quiz.model.QuizWordStatisticsImpl;
import app.core.quiz.model.WordStatistic;
import app.core.quiz.model.WordStatisticImpl;
import app.core.quiz.model.prepack.AchievementLink;
import app.core.quiz.model.prepack.PrepackInfo;
import app.core.quiz.model.prepack.PrepackInfoProvider;
import app.core.quiz.model.prepack.WordInfo;
import app.core.settings.SettingsManagerApi;
import app.core.settings.exceptions.LocalResourceUnavailableException;
import app.core.settings.exceptions.ManagerInitException;
import app.core.settings.exceptions.WrongTypeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class QuizOldEvrivoMigrationHelper extends MigrationHelper {

    /**
     * Application context, from which migrate() builds each legacy database.
     */
    public Context appContext;
    /**
     * Source of the current dictionary list compared against completedIds; isMigrationNeeded also
     * casts it to DictionaryManager.
     */
    public DictionaryManagerApi dictionaryManager;
    public SettingsManagerApi settings;
    public QuizAchievementsGeneratorApi achievementsGenerator;
    public QuizProgressListFactoryApi progressListFactory;
    public PrepackInfoProvider prepackInfoProvider;

    /**
     * Ids of the run in progress; while it is non-empty, migrate() returns at once, so only one
     * run goes on at a time.
     */
    public final List<Dictionary.DictionaryId> pendingIds = new ArrayList<>();
    /**
     * Given Boolean.TRUE through d() both when migrate() finds nothing to do and when the last
     * pending dictionary of a run finishes.
     */
    public final f.a.b0.b<Boolean> migrationSubject = new f.a.b0.b<>();
    /**
     * Ids already moved: loaded from settings at construction and extended by markMigrated;
     * getUnmigratedIds and markMigrated synchronize on it.
     */
    public final HashSet<Dictionary.DictionaryId> completedIds = new HashSet<>();

    public QuizOldEvrivoMigrationHelper(Context appContext,
                                         DictionaryManagerApi dictionaryManagerApi,
                                         SettingsManagerApi settingsApi,
                                         QuizAchievementsGeneratorApi quizAchievementsGeneratorApi,
                                         QuizProgressListFactoryApi quizProgressListFactoryApi,
                                         PrepackInfoProvider prepackInfoProviderApi) {
        // Every null argument is named in one message; for example, a null settingsApi and prepack
        // provider give "The constructor parameters 'SettingsManagerAPI'  'PrepackInfoProviderAPI'
        // cannot be null!".
        if (appContext == null || dictionaryManagerApi == null || settingsApi == null || quizAchievementsGeneratorApi == null || quizProgressListFactoryApi == null || prepackInfoProviderApi == null) {
            throw new IllegalArgumentException("The constructor parameters" +
                    (appContext == null ? " 'Context' " : "") +
                    (dictionaryManagerApi == null ? " 'DictionaryManagerAPI' " : "") +
                    (settingsApi == null ? " 'SettingsManagerAPI' " : "") +
                    (quizAchievementsGeneratorApi == null ? " 'QuizAchievementsGeneratorAPI' " : "") +
                    (quizProgressListFactoryApi == null ? " 'QuizProgressListFactoryAPI' " : "") +
                    (prepackInfoProviderApi == null ? " 'PrepackInfoProviderAPI' " : "") +
                    "cannot be null!");
        }

        this.appContext = appContext.getApplicationContext();
        this.settings = settingsApi;
        this.dictionaryManager = dictionaryManagerApi;
        this.achievementsGenerator = quizAchievementsGeneratorApi;
        this.progressListFactory = quizProgressListFactoryApi;
        this.prepackInfoProvider = prepackInfoProviderApi;

        // A load failure is only printed, so every current dictionary then counts as unmigrated.
        try {
            completedIds.addAll(Arrays.asList(
                    settingsApi.load(KEY_PREF_MOVE_COMPLETED,
                            new Dictionary.DictionaryId[0])));
        } catch (WrongTypeException | ManagerInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings key under which markMigrated stores the full array of completed ids.
     */
    private static final String KEY_PREF_MOVE_COMPLETED = "QUIZ_OLD_EVRIVO_MIGRATION_COMPLETED_KEY";


    @Override
    public boolean isMigrationNeeded() {
        // True only when the manager's oldEvrivoMigrationEnabled flag is set and at least one
        // current dictionary id is missing from completedIds; a manager that is not a
        // DictionaryManager makes the cast throw ClassCastException.
        return ((DictionaryManager) dictionaryManager).oldEvrivoMigrationEnabled && !getUnmigratedIds().isEmpty();
    }

    @Override
    public void migrate(final MigrationHelper.Callback callback) {
        // With nothing to move, TRUE is still signalled and no database is touched.
        if (!isMigrationNeeded()) {
            migrationSubject.d(Boolean.TRUE);
            return;
        }
        // An earlier call's run has not finished, so this call does nothing and signals nothing.
        if (!pendingIds.isEmpty()) {
            return;
        }
        pendingIds.addAll(getUnmigratedIds());
        // Snapshot of this run's ids; pendingIds shrinks as each dictionary finishes, and this
        // copy is what goes into completedIds at the end.
        final List<Dictionary.DictionaryId> migratedIds = new ArrayList<>(pendingIds);
        for (final Dictionary.DictionaryId id : pendingIds) {
            // Each dictionary has its own legacy database, named "quiz" followed by the id's
            // string form and built with MIGRATION_1_2.
            final QuizMigrationDatabase database = c.a.b.a.b
                    .y(
                            appContext.getApplicationContext(),
                            QuizMigrationDatabase.class,
                            "quiz" + id
                    )
                    .a(MIGRATION_1_2)
                    .b();

            f.a.b.a(() -> {
                List<AchievementRecord> records = database.getDao().getAchievementRecords().a();
                List<StatisticRecord> statistics = database.getDao().getStatistics().a();
                // If both tables are empty there is nothing to merge, but the tables are still
                // cleared and the id recorded.
                if (records.isEmpty() && statistics.isEmpty()) {
                    markMigrated(database, id);
                } else {
                    // Prepack achievements form the base list, and user records only set their
                    // achieved flag; the built progress state is then applied to a freshly created
                    // progress list.
                    List<QuizAchievement> achievements = mergeAchievements(records, achievementsGenerator.getAchievements());
                    QuizProgressState progress = buildProgressInfo(statistics);
                    List<QuizProgress> progresses = applyProgress(progress, progressListFactory.createProgressList());
                    // The callback must be a QuizManager; any other Callback fails this cast
                    // inside the task.
                    QuizManager quizManager = (QuizManager) callback;
                    // On IOException the id is not marked, so its tables stay and its id is not
                    // saved to settings, although the end-of-run step still adds it to
                    // completedIds in memory.
                    try {
                        quizManager.applyMigration(id, achievements, progress, progresses);
                        markMigrated(database, id);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            })
                    .h(f.a.a0.a.c)
                    .c(f.a.u.a.a.b())
                    .f(new f.a.z.a() {
                        public void d() {
                            if (database.o()) {
                                database.d();
                            }

                            // Removal and the empty check share the pendingIds lock, so only the
                            // dictionary that removes the last id sees the list empty and signals
                            // TRUE for the run.
                            synchronized (pendingIds) {
                                pendingIds.remove(id);
                                if (pendingIds.isEmpty()) {
                                    completedIds.addAll(migratedIds);
                                    migrationSubject.d(Boolean.TRUE);
                                }
                            }
                            // release this observer's subscription
                            f.a.y.a.b.a(b_3);
                        }

                        @Override
                        public void a(Throwable e) {
                            d();
                        }

                        @Override
                        public void b() {
                            d();
                        }
                    });
        }

    }


    /**
     * Constructed with 1 and 2, and its a() override does nothing to the database it receives.
     */
    public static final d.u.x.b MIGRATION_1_2 = new d.u.x.b(1, 2) {
        @Override
        public void a(d.w.a.b database) {
            // No changes at this time
        }
    };

    /**
     * Clear all migrated tables and store id of the processed dictionary
     */
    public final void markMigrated(QuizMigrationDatabase database, Dictionary.DictionaryId id) {
        database.getDao().clearAchievements().d();
        database.getDao().clearProgress().d();
        database.getDao().clearStatistics().d();
        // The whole set, not just this id, is saved under the key each time; the lock stops
        // another dictionary's task from changing the set mid-save. A save failure leaves the id
        // only in memory.
        synchronized (completedIds) {
            completedIds.add(id);
            try {
                settings.save(
                        KEY_PREF_MOVE_COMPLETED,
                        completedIds.toArray(
                                new Dictionary.DictionaryId[0]),
                        false);
            } catch (ManagerInitException | LocalResourceUnavailableException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Create one complete list of achievements from all user achievements and prepack achievements
     */
    public final List<QuizAchievement> mergeAchievements(List<AchievementRecord> userAchievements, List<QuizAchievement> prepackAchievements) {
        // Keeps every prepack achievement in order. One changes only when a migration link maps
        // its key to an oldKey that a user record has; it then takes achieved = record.value == 1.
        // Example: key "k" linked to oldKey 7 with record {key 7, value 1} yields "k" achieved,
        // while value 0 or no record keeps the prepack entry as given.
        LinkedList<QuizAchievement> innerAchievements = new LinkedList<>();
        // Copies let matched records and links be removed without touching the caller's lists, so
        // each record and link pairs at most once.
        List<AchievementRecord> records = new ArrayList<>(userAchievements);
        List<QuizAchievement> sourceAchievements =
                new ArrayList<>(prepackAchievements);
        //preloaded achievements var
        PrepackInfo prepackInfo = prepackInfoProvider.getPrepackInfo();
        List<AchievementLink> achievements_info = new ArrayList<>();
        // Without migration links, every prepack achievement is returned unchanged.
        if (prepackInfo != null
                && prepackInfo.migrationInfo != null
                && prepackInfo.migrationInfo.achievementLinks != null) {
            achievements_info = new ArrayList<>(Arrays.asList(prepackInfo.migrationInfo.achievementLinks));
        }
        for (QuizAchievement prepackAchievement : sourceAchievements) {
            AchievementLink achievement_info = null;

            for (ListIterator<AchievementLink> i = achievements_info.listIterator(); i.hasNext(); ) {
                AchievementLink is = i.next();
                if (prepackAchievement.key.equals(is.key)) {
                    achievement_info = is;
                    // Removing the matched link lets it pair with only one prepack achievement.
                    i.remove();
                    break;
                }
            }

            // update achievement if preloaded database contains need key
            if (achievement_info != null) {
                for (AchievementRecord record : records) {
                    if (record.key.equals(achievement_info.oldKey)) {
                        prepackAchievement =
                                new QuizAchievement(
                                        prepackAchievement.key,
                                        prepackAchievement.selectedMode,
                                        prepackAchievement.category,
                                        record.value == 1);
                        // Removing inside the for-each is safe only because break leaves the loop
                        // before the iterator advances again.
                        records.remove(record);
                        break;
                    }
                }
            }

            innerAchievements.add(prepackAchievement);
        }
        return innerAchievements;
    }

    /**
     * Convert statistics from the old database to the new progress info
     */
    public final QuizProgressState buildProgressInfo(List<StatisticRecord> statistics) {
        // Statistics with answered of 0 or less are skipped. Each other statistic is matched to
        // the prepack word whose oldId equals its wordId and grouped under that word's quizId.
        // Example for word "cat": answered 3 and wrong 0 put count 3 in wrongWords only. Answered
        // 3 and wrong 3 instead put count 3 in correctWords, add "cat" to processedWords and raise
        // lastProgress by 1.
        QuizProgressState innerResult = new QuizProgressStateImpl();

        QuizStatistics data = new QuizStatisticsImpl();
        Map<String, QuizWordStatistics> dataWords = new HashMap<>();
        Integer dataLastProgress = 0;

        List<WordInfo> preloadedWords = new ArrayList<>();
        PrepackInfo prepackInfo = prepackInfoProvider.getPrepackInfo();
        if (prepackInfo != null && prepackInfo.words != null) {
            preloadedWords = new ArrayList<>(Arrays.asList(prepackInfo.words));
        }

        for (StatisticRecord statistic : statistics) {
            if (statistic.answered <= 0) {
                continue;
            }
            WordInfo word = null;

            for (Iterator<WordInfo> i = preloadedWords.listIterator(); i.hasNext(); ) {
                WordInfo it = i.next();
                if (statistic.wordId.equals(it.oldId)) {
                    word = it;
                    // Each prepack word matches at most one statistic, the first with its old id;
                    // a later statistic with the same wordId finds nothing and is skipped.
                    i.remove();
                    break;
                }
            }
            if (word == null || word.quizId == null || word.word == null) {
                // we have no word info
                continue;
            }

            // Several words can share a quizId, so their results build up in one
            // QuizWordStatistics.
            QuizWordStatistics record = dataWords.get(word.quizId);
            if (record == null) {
                record = new QuizWordStatisticsImpl();
                dataWords.put(word.quizId, record);
            }

            String wordName = word.word;
            int progress = statistic.answered - statistic.wrong;
            // Each map and array is rebuilt from a copy and assigned back, so a word name seen
            // again in the same quiz overwrites its earlier entry.
            Map<String, WordStatistic> correctWords = record.getCorrectWords() == null ?
                    new HashMap<>() : new HashMap<>(record.getCorrectWords());
            if (statistic.wrong != 0) {
                WordStatistic cw = new WordStatisticImpl();
                cw.count = statistic.wrong;
                correctWords.put(wordName, cw);

                // lastProgress counts statistics that have any wrong value, not the answers
                // themselves.
                dataLastProgress++;
            }
            Map<String, WordStatistic> wrongWords = record.wrongWords == null ? new HashMap<>()
                    : new HashMap<>(Collections.unmodifiableMap(record.wrongWords));
            List<String> processedWords = new LinkedList<>(
                    Arrays.asList(record.processedWords == null ? new String[0] : Arrays.copyOf(record.processedWords, record.processedWords.length))
            );
            if (progress != 0) {
                WordStatistic ww = new WordStatisticImpl();
                ww.count = progress;
                wrongWords.put(wordName, ww);
            } else {
                processedWords.add(wordName);
            }
            record.correctWords = correctWords;
            record.wrongWords = wrongWords;
            record.processedWords = processedWords.toArray(new String[processedWords.size()]);
        }

        final Map<String, QuizWordStatistics> wordData = new HashMap<>();
        for (Map.Entry<String, QuizWordStatistics> item : dataWords.entrySet()) {
            wordData.put(item.getKey(), item.getValue());
        }
        data.quizWords = wordData;
        data.lastProgress = dataLastProgress == null ? 0 : dataLastProgress;
        innerResult.statistics = data;
        return innerResult;
    }


    /**
     * Returns an empty list when the moved state has no statistics or word map, which drops the
     * current progress entirely. Otherwise it returns every current entry in order and replaces
     * each one whose id has moved statistics with a copy. The copy's correct count is the number
     * of correctWords entries, capped at the total; for example, 12 entries in a quiz with a total
     * of 10 give correct 10.
     */
    public final List<QuizProgress> applyProgress(QuizProgressState movedProgress, List<QuizProgress> currentProgress) {
        LinkedList<QuizProgress> result = new LinkedList<>();
        Map<String, QuizWordStatistics> movedProgressData =
                movedProgress.statistics == null ? null : movedProgress.statistics.quizWords == null ?
                        null : Collections.unmodifiableMap(movedProgress.statistics.quizWords);
        if (movedProgressData != null) {
            for (QuizProgress quizProgress : currentProgress) {
                QuizWordStatistics progressData = movedProgressData.get(quizProgress.getId());
                QuizProgress progress = quizProgress;
                if (progressData != null) {
                    Map<String, WordStatistic> stats = progressData.getCorrectWords();
                    if (stats != null) {
                        int correct = Math.min(stats.size(), quizProgress.getTotal());
                        progress = new QuizProgress(
                                quizProgress.getId(),
                                quizProgress.getTitle(),
                                quizProgress.getTotal(),
                                correct);
                    }
                }
                result.add(progress);
            }
        }
        return result;
    }

    /**
     * Check diff beetween old dictionaries and migrated, so we know what is not migrated yet
     */
    public final List<Dictionary.DictionaryId> getUnmigratedIds() {
        ArrayList<Dictionary.DictionaryId> result = new ArrayList<>();
        synchronized (completedIds) {
            for (Dictionary d : dictionaryManager.getDictionaries()) {
                if (!completedIds.contains(d.id)) {
                    result.add(d.id);
                }
            }
        }
        return result;
    }

    /**
     * One legacy achievement row; mergeAchievements treats value 1 as achieved and any other value
     * as not achieved.
     */
    public static class AchievementRecord {
        public Integer key;
        public Integer value;
    }

    /**
     * One legacy statistic row: wordId is matched against WordInfo.oldId, and answered and wrong
     * drive the counts in buildProgressInfo.
     */
    public static class StatisticRecord {
        public Integer wordId;
        public Integer answered;
        public Integer wrong;
    }

    /**
     * Table access for one legacy database: two readers used by migrate() and three clear
     * operations that markMigrated calls in turn.
     */
    public interface QuizMigrationDao {

        f.a.e_2<List<AchievementRecord>> getAchievementRecords();

        f.a.e_2<List<StatisticRecord>> getStatistics();

        f.a.b clearAchievements();

        f.a.b clearProgress();

        f.a.b clearStatistics();

    }

    public abstract static class QuizMigrationDatabase extends p {

        public abstract QuizMigrationDao getDao();
    }

    /**
     * Bundles the same six collaborators the constructor takes, as a MigrationHelper.Config.
     */
    public static class Params implements MigrationHelper.Config {
        public Context context;
        public DictionaryManagerApi dictionaryManager;
        public SettingsManagerApi settings;
        public QuizAchievementsGeneratorApi achievementsGenerator;
        public QuizProgressListFactoryApi progressListFactory;
        public PrepackInfoProvider prepackInfoProvider;
    }
}
