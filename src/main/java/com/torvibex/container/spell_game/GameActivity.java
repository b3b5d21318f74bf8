/*
 * Hosts the spelling game screen. It reads the round's language and question count from the
 * launching intent, opens the SpellStatistics and FavoritesStore helpers, picks the DownloadTask
 * that supplies questions and audio, and loads the question pairs. On a fresh start it passes
 * every pair's word and sound parameter to a new PlayFragment; after recreation the fragment
 * manager restores that fragment instead. Language and count sit in static fields that
 * PlayFragment reads, and the fragment calls back here to play sounds and to record results
 * through progressHelper. The helpers close in onStop and reopen in onStart.
 */
package com.torvibex.container.spell_game;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.download.DownloadTask;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Random;

/* --- GameActivity ---
 * 
 * Activity class manage the fragments, switch the statuses
 * and save data about game and user progress
 * 
 */

public class GameActivity extends ActionBarActivity {

    /* transition animation */
    private static SettingsGamesActivity.TransitionType slideAnimation;
    
    /* question array for game run */
    private final ArrayList<Integer> questionTypes = new ArrayList<Integer>();
    /**
     * Each pair holds a word and its sound parameter, as returned by
     * dictionaryEngine.loadQuestions in onCreate; startGame copies both halves into the fragment
     * arguments.
     */
    private final ArrayList<Pair<String, Integer>> questionPairs = new ArrayList<Pair<String, Integer>>();
    
    /* game settings passed with the intent */
    public static String language;
    /**
     * Static so PlayFragment can read the settings through the class; every onCreate overwrites
     * them from the intent.
     */
    public static boolean hasCustomCount;
    /**
     * Defaults to 10 unless the intent asks for a custom count.
     */
    public static int questionCount;
    
    /* dictionary index of current language */
    private static int dictionaryIndex;
    
    /* array of sound params for play current sound */
    private int[] soundParams;
    
    /* session help objects (wrappers) for storing and saving of current dictionary and user progress */
    private FavoritesStore sessionHelper;
    /**
     * Public because PlayFragment records each graded answer through it; opened in onCreate,
     * closed in onStop, reopened in onStart.
     */
    public SpellStatistics progressHelper;

    /**
     * Chosen in onCreate from one of three sources; supplies the question list and the sound
     * player used by both play methods.
     */
    private DownloadTask dictionaryEngine;

    /* intent extra keys for the changed language and the game type */
    private final String changedLangKey = "changedLang";
    private final String gameTypeKey = "game_type";

    /**
     * True when the current product has no Product2 entry for the chosen language.
     */
    private boolean isMissingData;
    
	private final Random random = new Random();
        
    /* start game from the beginning */
    private void startGame(String wordSet) {
    	
    	LaunchApplication.getInstance().getDictionaryEngine().trackAction("SPELLING_GAME_START", wordSet);
        // questionPairs must be non-empty, because Random.nextInt throws IllegalArgumentException
        // for a bound of 0. The random pair fills only the single question and answer arguments;
        // the arrays below carry every pair.
        final Pair<String, Integer> currentQuestion = questionPairs.get(random.nextInt(questionPairs.size()));
        
        Bundle argumentsForFragment = new Bundle();
        
        argumentsForFragment.putString("question", currentQuestion.first);
        argumentsForFragment.putString("answer", currentQuestion.first);
        argumentsForFragment.putString("changedlang", language);
                
        String[] questions = new String[questionPairs.size()];
        String[] answers = new String[questionPairs.size()];
        
        // soundParams was sized from questionCount in onCreate, so this copy relies on
        // loadQuestions returning at most that many pairs.
        for (int i = 0; i < questionPairs.size(); ++i) {
        	questions[i] = questionPairs.get(i).first;
            answers[i] = questionPairs.get(i).first;
            soundParams[i] = questionPairs.get(i).second;
        }
        
        argumentsForFragment.putStringArray("questions", questions);
        argumentsForFragment.putStringArray("answers", answers);
        argumentsForFragment.putIntArray("soundparam", soundParams);
               
        PlayFragment playFragment = new PlayFragment();
        playFragment.setArguments(argumentsForFragment);
        // replace leaves one game fragment in fragment_parent, which is the fragment onBackPressed
        // inspects.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();               
        transaction.replace(R.id.fragment_parent, playFragment);
        transaction.commit();
    
    }
    
    /* restart current activity */
    private void restartActivity() {
    	
        // Relaunching the same intent keeps the language, game type and count extras, so the new
        // round uses the same settings; finish then drops this instance.
        Intent intent = getIntent(); 
        startActivity(intent);
        finish(); 
        
    }

    /* exit current game dialog */
    private void showExitDialog() {
    	
        Dialog dialog = new GameDialogs.ExitGameDialog(this);
        dialog.setCancelable(true);
        dialog.show();
        
    }

    /**
     * Called by PlayFragment for Chinese words, where a text header is spoken instead of a sound
     * parameter.
     */
    public void playSecondaryWord(String path) {
    	
        dictionaryEngine.getSoundPlayer().playText(path);
        
    }

    /**
     * The parameter is one of the second values of questionPairs, handed to the fragment through
     * the soundparam array.
     */
    public void playSoundParam(int param) {
    	
        dictionaryEngine.getSoundPlayer().playSound(param);
        
    }

    public FavoritesStore getSession() {
    	
        return sessionHelper;
        
    }

    /**
     * The extra is written only for custom rounds; without hasCustomCount, onCreate ignores
     * countquestions and uses 10 anyway.
     */
    void restartWithCount(int questionCount) {
    	
        final Intent intent = getIntent();
        if (hasCustomCount) {
          intent.putExtra("countquestions", questionCount);
        }
        startActivity(intent);
        finish();
        
    }

    /* on back button pressed handle */
    @Override
    public void onBackPressed() {
		
    	// getCurrentFocus() returns null when no view has focus; the exception that follows is
    	// swallowed so back handling still runs.
    	try {

    		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    	} catch (Exception e) {

    		/* do nothing */
    		
    	}

        /* while a game is played ask before leaving, else - slide out activity */
    	Fragment usingFragment = getSupportFragmentManager().getFragments().get(0);
        // During play the player must confirm leaving; on any other screen the activity finishes
        // with a slide-out animation.
        if (usingFragment instanceof PlayFragment) {
            showExitDialog();
        } else {
        	
            this.finish();
            slideAnimation = SettingsGamesActivity.TransitionType.SlideLeft;
            overridePendingTransition(R.anim.settings_slide_right_in, R.anim.settings_slide_right_out);            
            
        }
        
    }

    /* when configuration changed, handle it */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
        super.onConfigurationChanged(newConfig);
        
    }

    /* called when activity created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Locked to portrait; PlayFragment sizes its markers from the shorter screen side.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().show();
                
        /* if passed from settings - get arguments from bundle */
        final Intent intent = getIntent();       
        // game_type decides whether countquestions is honoured; without it every round has 10
        // questions.
        hasCustomCount = intent.getBooleanExtra(gameTypeKey, false);
        language = intent.getStringExtra(changedLangKey);
        questionCount = hasCustomCount ? intent.getIntExtra("countquestions", 10) : 10;
        soundParams = new int[GameActivity.questionCount];        
        
        isMissingData = Product2.findForLanguage(LaunchApplication.getCurrentProduct(), language) == null;
        
        // Opened here and again in onStart only if closed, so the first onStart leaves this
        // instance alone.
        progressHelper = new SpellStatistics(this).open();
        sessionHelper = (FavoritesStore)new FavoritesStore(this).open();
        
        // The dictionaries are needed by the migration call and the dictionary lookups below, so
        // the engine is started first when the session has none.
        if (LaunchApplication.getInstance().getOrCreateSession().getDictionaries() == null) {        	       	
        	
        	LaunchApplication.getInstance().getOrCreateSession().initEngine(true);
        
        }
        SpellStatistics.migrateIfNeeded(this, LaunchApplication.getInstance().getOrCreateSession().getDictionaries());

        // Game-database products build their own task; otherwise Chinese gets a dedicated task and
        // other languages reuse a download from the session.
        if (LaunchApplication.getCurrentProduct().hasGameDatabase()) {
        	
        	dictionaryEngine = new DownloadTask(language, this, false);
        
        } else {

        	if (language.equals(LanguageSettings.Chinese.code)) {

        		dictionaryEngine = new DownloadTask(LanguageSettings.Chinese.code, this, true);
        	
        	} else {

        		Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getMainDictionary();
        		// This branch runs only for non-Chinese codes, so the index always comes from
        		// getIndexForLanguage.
        		dictionaryIndex = 
        				language.equals(LanguageSettings.Chinese.code)?
        						dictionary.indexOfAlphabet(JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph) :
        							LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getIndexForLanguage(language);
        		
        		// The loop has no break, so when several downloads share the language the last
        		// match is kept.
        		for (DownloadTask engine : LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getDownloads()) {

        			if (engine.getLanguage().equals(language)) {

        				dictionaryEngine = engine;
        				
        			}

        		}

        	}
        	
        }
        
        setContentView(getLayoutInflater()
                .inflate(R.layout.fragment_layout, null));

        DeviceUtils.applySpacerWeights(this, (DeviceUtils.isTablet()) ?
                R.dimen.left_right_spacer_weight_twopanes :
                R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setLogo(LaunchApplication.getCurrentProduct().getIcon());
        
        getSupportActionBar().setTitle(ProductType.SPELLING_GAME.getTitle());

        getSupportActionBar().setSubtitle(null);

        // Without a sound player there is nothing to play, so the activity closes before any
        // questions load.
        if (dictionaryEngine.getSoundPlayer() == null) {
            finish();
        } else {
            // The default list 3, 3, 4 sums to the default count of 10; a custom round passes its
            // whole count as a single entry.
            if (!hasCustomCount) {
                questionTypes.add(3);
                questionTypes.add(3);
                questionTypes.add(4);
            } else {
                questionTypes.add(questionCount);
            }
            questionPairs.addAll(dictionaryEngine.loadQuestions(this, questionTypes, hasCustomCount));

            // After recreation the restored PlayFragment keeps its own saved state, so a new round
            // starts only on first creation.
            if (savedInstanceState == null) {
                startGame(language);
            }
        }
    }

    /* called when activity destroyed */
    @Override
    public void onDestroy() {
    	
        super.onDestroy();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Up reuses the back logic, so it also asks for confirmation during play; the new-game
        // item relaunches the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_new_game:
                restartActivity();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
        
    }

    /* called when activity paused */
    @Override
    protected void onPause() {
    	
        super.onPause();
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token works even when no view holds focus, unlike the lookup in
		// onBackPressed.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        
    }

    /* called when activity starts */
    @Override
    protected void onStart() {
    	
        super.onStart();
        
        // After onStop closes the helper this reopens it; on the first start it is already open
        // from onCreate.
        if (progressHelper == null || !progressHelper.isOpen()) {
        	
        	progressHelper = new SpellStatistics(this).open();
            
        }
        
        if (sessionHelper == null) {
        	
        	sessionHelper = (FavoritesStore)new FavoritesStore(this).open();
        
        }
        
    }

    /* called when activity stops */
    @Override
    protected void onStop() {
    	
        super.onStop();
        
        // sessionHelper is set to null so onStart builds a fresh one, while progressHelper keeps
        // its object and is reopened through the isOpen check.
        if (sessionHelper != null) {
        	
            sessionHelper.close();            
            sessionHelper = null;

        }
        
        if (progressHelper != null && progressHelper.isOpen()) {
            progressHelper.close();
        }
    }

}
