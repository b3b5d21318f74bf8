/*
 * Builds parallel question and answer arrays from the selected vocabulary each time the activity
 * is created. It then hands them, with the direction of each pair, to a game fragment created by
 * class name. The fragment sits in a FrameLayout built in code and is replaced whenever a new game
 * starts. The first game starts only on a fresh creation; after a restore the fragment manager
 * brings back the previous game, while the arrays are rebuilt from the intent.
 */
package com.torvibex.container.pons_games;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.CatalogRepository.CatalogItem;
import com.torvibex.container.catalog.WordEntry;
import com.torvibex.container.pons_games.game_settings.LanguageSettingsHelper;
import com.torvibex.dictionary.LaunchApplication;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Hosts a word game (extra "gameClass", a GameFragment) over the vocabulary marked for the
 * language pair ("changedLangTo" words, "changedLangFrom" translations): each question is a word
 * and its first translation, asked in the direction "typeofsample" gives (0 word to translation,
 * 1 back, 2 either at random). Without a purchase ("stateproduct") locked words are left out. The
 * action "new game" asks the next question.
 */
public class GameActivity extends ActionBarActivity {
    /**
     * Shared by the direction coin flips and the choice of question.
     */
    private final Random random = new Random();
    private String gameClass;
    private String[] questions;
    private String[] answers;
    /**
     * True where the question is the word and the answer its translation; it uses the same index
     * as questions and answers.
     */
    private final ArrayList<Boolean> wayTranslations = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment transaction in startNewGame find this container.
        container.setId(R.id.fragment_pons_game);
        setContentView(container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.games_settings_title);
        gameClass = getIntent().getStringExtra("gameClass");
        loadQuestions();
        if (savedInstanceState == null) {
            startNewGame(gameClass);
        }
    }

    private void loadQuestions() {
        Intent intent = getIntent();
        String to = intent.getStringExtra("changedLangTo");
        String from = intent.getStringExtra("changedLangFrom");
        // Defaults to true, so without the extra, locked words are left out.
        boolean locked = intent.getBooleanExtra("stateproduct", true);
        int sampleType = intent.getIntExtra("typeofsample", 0);
        Pair<JSONArray, JSONArray> progress = LanguageSettingsHelper.loadProgress(LaunchApplication.getCurrentProduct().id, to, from);
        List<String> questionList = new ArrayList<String>();
        List<String> answerList = new ArrayList<String>();
        for (CatalogItem item : LanguageSettingsHelper.getSelectedItems(progress.first, progress.second, to, from)) {
            if (item.isWord() && !(locked && item.isLocked()) && !((WordEntry) item).getTranslations().isEmpty()) {
                // Because && binds before ||, type 0 always asks the word, type 2 flips a coin,
                // and 1 or any other value asks the translation. For example, Haus with
                // translations [house, home] under type 1 gives question house, answer Haus and
                // direction false.
                boolean forward = sampleType == 0 || sampleType == 2 && random.nextBoolean();
                String translation = ((WordEntry) item).getTranslations().get(0);
                questionList.add(forward ? item.getName() : translation);
                answerList.add(forward ? translation : item.getName());
                wayTranslations.add(forward);
            }
        }
        questions = questionList.toArray(new String[questionList.size()]);
        answers = answerList.toArray(new String[answerList.size()]);
    }

    /** A random question of the game replaces what is shown; without questions the screen closes. */
    public void startNewGame(String className) {
        if (answers.length == 0) {
            finish();
            return;
        }
        // The same index can come up again from one game to the next.
        int index = random.nextInt(answers.length);
        Bundle arguments = new Bundle();
        arguments.putString("question", questions[index]);
        arguments.putString("answer", answers[index]);
        // The full arrays travel with the chosen pair, so the fragment receives the whole pool.
        arguments.putSerializable("questions", questions);
        arguments.putSerializable("answers", answers);
        arguments.putSerializable("waytranslations", wayTranslations);
        arguments.putBoolean("isGameOver", false);
        Fragment game = Fragment.instantiate(this, className, arguments);
        // Replacing removes the previous game fragment from the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, game).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_game) {
            startNewGame(gameClass);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity instead of navigating up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
