/*
 * Builds and maintains the quiz question table from the current dictionary, seeds the achievement
 * and parameter rows, and reports load completion to a listener. loadQuizData works on a new
 * thread under loadLock. It seeds missing achievements and the parameter row, then compares a
 * version string kept in preferences with the dictionary version plus app mode. That comparison
 * picks a full build, a rebuild that keeps answer progress, or no change. reset clears
 * achievements and parameters and sets resetPending under the same lock, so the next load reseeds
 * them and zeroes every item's progress, and a message to uiHandler then calls the listener.
 */
package com.torvibex.container.daos_quiz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItemDao;
import com.torvibex.container.daos_quiz.quiz_db.QuizDbHelperProvider;
import com.torvibex.container.daos_quiz.quiz_db.QuizItem;
import com.torvibex.container.daos_quiz.quiz_db.QuizItemDao;
import com.torvibex.container.daos_quiz.quiz_db.QuizParam;
import com.torvibex.container.daos_quiz.quiz_db.QuizParamDao;
import com.torvibex.container.daos_quiz.ui.DoasQuizMainFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class QuizManager {
    private final QuizItemDao quizItemDao;
    private final AchievementItemDao achievementDao;
    private final QuizParamDao paramDao;
    /**
     * Created with the no-argument Handler constructor, so it binds to the constructing thread's
     * Looper and onProgressChanged runs there rather than on the loader thread.
     */
    private final Handler uiHandler;
    /**
     * Prefix of the preference key; the current product id is appended, so each product keeps its
     * own stored version.
     */
    private final String versionKey = "quiz_base_version";
    /**
     * Stays empty until the background load assigns it, so getQuestionCount returns 0 before then.
     */
    private List<QuizItem> quizItems = Collections.emptyList();
    /**
     * Set by reset and consumed by the next load, which zeroes progress on every item and then
     * clears the flag.
     */
    private boolean resetPending = false;
    /**
     * Serializes load runs with reset, so reset's deletions cannot interleave with a load that is
     * seeding the same tables.
     */
    private final Object loadLock = new Object();

    public QuizManager(final Context context, final DoasQuizMainFragment.ProgressListener listener) {
        LaunchApplication.getCurrentMode().name();
        // All three DAOs come from the same helper for this context.
        quizItemDao = QuizDbHelperProvider.getHelper(context).getQuizItemDao();
        achievementDao = QuizDbHelperProvider.getHelper(context).getAchievementItemDao();
        paramDao = QuizDbHelperProvider.getHelper(context).getQuizParamDao();

        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                listener.onProgressChanged();
            }
        };
    }

    // Walks the first language list, opening each folder and collecting its words.
    private List<WordItem> collectWords(Dictionary dictionary) {
        // Only the first dictionary index is used.
        List<Integer> languages = dictionary.getDictManager().getDictionaryIndexes();
        List<WordItem> items = new ArrayList<>();
        dictionary.clearPath();
        dictionary.selectList(languages.get(0));
        // Top-level entries that are not folders are skipped; only words one level inside a folder
        // are collected.
        for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
            WordItem current = dictionary.lookupWordItem(null, i, false);
            if (current.isFolder()) {
                dictionary.goToLocalIndex(i);
                for (int j = 0; j < dictionary.getCurrentListSize(); j++) {
                    WordItem word = dictionary.lookupWordItem(null, j, false);
                    // In demo mode locked words are dropped; outside demo mode every word is kept.
                    if (!LaunchApplication.isDemoMode() || !word.isLocked()) {
                        items.add(word);
                    }
                }
            }
            // Resets the navigation that goToLocalIndex changed before the next top-level index is
            // read.
            dictionary.clearPath();
        }
        return items;
    }

    // Refreshes stored quiz items against the current dictionary and adds words not yet present.
    private void rebuildQuizItems(Dictionary dictionary) {
        List<QuizItem> updatedItems = new ArrayList<>();
        Set<String> seenPairs = new HashSet<>();
        dictionary.clearPath();

        // Each stored item is looked up by its name in its own list. When found, its ids, name and
        // engine blob are refreshed from the current word while its answer progress fields stay as
        // they were; items not found are dropped here.
        for (QuizItem existing : quizItems) {
            int entryNumber = dictionary.getWordIndexInList(existing.getName(), existing.getListId());
            if (entryNumber >= 0) {
                WordItem word = dictionary.getWordItemAt(existing.getListId(), entryNumber);
                existing.setGlobalId(word.getGlobalIndex());
                existing.setListId(word.getListId());
                existing.setWordId(word.getIndex());
                existing.setName(word.getWord());
                existing.setBlob(word.getEngine());
                // Records the word keys already covered; the scan below uses them to skip words
                // that already have an item.
                seenPairs.add(word.getKey());
                updatedItems.add(existing);
            }
        }

        // When the table held exactly five items and some were not found, the unmatched ones are
        // kept unchanged instead of dropped, and a listId:globalId key is recorded for each.
        // Example: five stored and three found, so the other two are appended and five remain
        // before new words are added.
        if (quizItems.size() == 5 && updatedItems.size() != 5) {
            for (QuizItem leftover : quizItems) {
                if (updatedItems.contains(leftover)) {
                    continue;
                }
                seenPairs.add(leftover.getListId() + ":" + leftover.getGlobalId());
                updatedItems.add(leftover);
            }
        }

        dictionary.clearPath();
        dictionary.selectList(dictionary.getDictManager().getDictionaryIndexes().get(0));

        for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
            WordItem current = dictionary.lookupWordItem(null, i, false);
            if (current.isFolder()) {
                dictionary.goToLocalIndex(i);
                for (int j = 0; j < dictionary.getCurrentListSize(); j++) {
                    WordItem word = dictionary.lookupWordItem(null, j, false);
                    // Same demo filter as collectWords, with the operands swapped.
                    if (!seenPairs.contains(word.getKey()) && (!word.isLocked() || !LaunchApplication.isDemoMode())) {
                        // New items start with no progress: last shown time 0, not answered, zero
                        // tries.
                        updatedItems.add(new QuizItem(word.getGlobalIndex(), word.getListId(), word.getIndex(), word.getEngine(), word.getWord(), 0L, false, 0));
                    }
                }
            }
            dictionary.clearPath();
        }

        // The table is cleared and refilled as a whole, in one transaction. If addItems throws, the
        // exception is only printed and the table keeps its old rows.
        try {
            TransactionManager.callInTransaction(quizItemDao.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    quizItemDao.deleteAll();
                    quizItemDao.addItems(updatedItems);
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void loadQuizData() {
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // Held for the whole load, so a reset waits until any running load has finished.
                synchronized (loadLock) {
                // An empty achievement table, as after reset, is seeded with one row per
                // achievement id, each not yet received.
                if (achievementDao.findAll().size() == 0) {
                    achievementDao.deleteAll();
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.COMPLETE_1_QUIZ.getX(), "Complete your first quiz", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.COMPLETE_3_QUIZ.getX(), "Complete 3 quizzes in a row", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.COMPLETE_5_QUIZ.getX(), "Complete 5 quizzes in a row", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.COMPLETE_10_QUIZ.getX(), "Complete 10 quizzes in a row", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.PRACTISE_2_DAY.getX(), "Practise every day for 2 days", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.PRACTISE_5_DAY.getX(), "Practise every day for 5 days", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.PRACTISE_7_DAY.getX(), "Practise every day for 7 days", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.SEE_FULL_ENTRY_FIRST.getX(), "Follow the ‘See full entry’ link for the first time", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.SEE_FULL_ENTRY_10.getX(), "Follow the ‘See full entry’ link 10 times", 0, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_10.getX(), "Answer 10 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_20.getX(), "Answer 20 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_50.getX(), "Answer 50 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_100.getX(), "Answer 100 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_200.getX(), "Answer 200 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_300.getX(), "Answer 300 questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.ANSWER_ALL.getX(), "Answer all questions correctly", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_FIRST_TIME.getX(), "Right first time! Get a question right at the first attempt", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_FIRST_TIME_10.getX(), "Right first time! Get 10 questions right at the first attempt", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_FIRST_TIME_5_QUESTION.getX(), "Right first time! Get all the questions in a quiz right at the first attempt", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.GET_QUIZ_FIRST_TIME.getX(), "Get full marks in a quiz", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_AT_LAST_ONCE.getX(), "Right this time! Answer a question correctly that you’ve attempted once before", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_AT_LAST_THREE.getX(), "Right at last! Answer a question correctly that you’ve attempted 3 times before", 1, false));
                    achievementDao.addItem(new AchievementItem(AchievementItem.AchievementId.RIGHT_AT_LAST_FIVE.getX(), "Right at last! Answer a question correctly that you’ve attempted 5 times before", 1, false));
                }

                // A missing parameter row, as after reset, is replaced by a fresh one dated now.
                if (paramDao.findFirst() == null) {
                    paramDao.deleteAll();
                    paramDao.addParam(new QuizParam(0, 0, 1, 0, new Date()));
                }

                // The stored value combines the dictionary version and the app mode; a change triggers a rebuild.
                String lastVersion = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.QuizBaseVersion)
                        .getString(versionKey + "_" + LaunchApplication.getCurrentProduct().id, null);
                Dictionary currentDict = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
                // Loaded first so rebuildQuizItems can match against the stored rows.
                quizItems = quizItemDao.findAll();

                // With no stored version for this product, the table is built from scratch from
                // collectWords, dropping any rows it had, and the version is saved.
                if (lastVersion == null) {
                    List<WordItem> collected = collectWords(currentDict);
                    quizItemDao.deleteAll();
                    quizItemDao.addWordItems(collected);
                    quizItems = quizItemDao.findAll();
                    PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.QuizBaseVersion).edit()
                            .putString(versionKey + "_" + LaunchApplication.getCurrentProduct().id, currentDict.version + LaunchApplication.getCurrentMode())
                            .apply();
                } else if (!lastVersion.equals(currentDict.version + LaunchApplication.getCurrentMode())) {
                    // A changed version or mode triggers a rebuild that keeps the progress of
                    // items whose words still exist. When the stored value matches, the table is
                    // left as loaded.
                    rebuildQuizItems(currentDict);
                    quizItems = quizItemDao.findAll();
                    PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.QuizBaseVersion).edit()
                            .putString(versionKey + "_" + LaunchApplication.getCurrentProduct().id, currentDict.version + LaunchApplication.getCurrentMode())
                            .apply();
                }
                // Runs after any build, so the cleared progress also covers newly added items.
                // Each item is updated separately, and a failed update is only printed.
                if (resetPending) {
                    for (QuizItem item : quizItems) {
                        item.setNumTry(0);
                        item.setWasAnswer(false);
                        item.setLastTimeShow(0L);
                        try {
                            quizItemDao.update(item);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    resetPending = false;
                }

                // Sent even when nothing was rebuilt, so the listener hears about the end of every
                // load.
                uiHandler.sendMessage(new Message());
                }
            }
        };
        // Each call starts its own thread; concurrent calls queue on loadLock.
        new Thread(loadTask).start();
    }

    public int getQuestionCount() {
        // This is 0 until the first load assigns quizItems.
        return quizItems.size();
    }

    /**
     * The trial pool is the table as built for the current mode (demo keeps unlocked words only):
     * it is used up once every question in it is answered correctly, or when it holds none.
     */
    public boolean isTrialLimitReached() {
        // Before the first load finishes the count is 0, so this returns true whatever answers are
        // stored.
        return storedItemCount() >= getQuestionCount();
    }

    public int storedItemCount() {
        // Queries the database on each call.
        return quizItemDao.findAnswered().size();
    }

    public void reset() {
        synchronized (loadLock) {
            // Only achievements and parameters are deleted. Quiz items keep their rows, and the
            // load zeroes their progress through resetPending.
            achievementDao.deleteAll();
            paramDao.deleteAll();
            resetPending = true;
        }
        // Called outside the synchronized block; the new load thread takes loadLock itself.
        loadQuizData();
    }

    public boolean hasProgress() {
        QuizParam param = paramDao.findFirst();
        // False when no parameter row exists, as between reset and the load that recreates it.
        return param != null && param.getQuizQty() != 0;
    }

    public boolean hasAchievements() {
        return achievementDao.findCompletedFirstQuiz().size() > 0;
    }
}
