/*
 * Runs one spelling round: it plays each word's sound, takes the typed answer, grades it, and
 * shows a row of markers joined by connectors until no question is left blank, then hands the
 * state to ResultsFragment. Each question's progress lives in markerStates as an integer code that
 * is also the image level drawn on its marker; four static lists group the codes into correct,
 * wrong, current and blank. Answering and skipping follow the same step: set the code, find the
 * next blank, then either show results or refresh markers, recolour connectors and replay the
 * sound. Game data arrives as arguments or saved state under the keys onSaveInstanceState writes.
 */
package com.torvibex.container.spell_game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.container.games.GameLoader;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.core.db.WordListStore;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for the play, next and skip buttons; the performClick calls elsewhere reuse these same
 * routes.
 */
public class PlayFragment extends Fragment implements View.OnClickListener {

    /* buffer containing answers */
    private String[] answers;
    
    /* sounds params buffer */
    private int[] soundParams;
    
    /* marker states */
    static final ArrayList<Integer> correctStates = new ArrayList<Integer>();
    /**
     * Filled in onCreate, each group in the order middle, first, last, single question: correct 0,
     * 1, 2, 13; wrong 6, 7, 8, 14; current 3, 4, 5, 12; blank 9, 10, 11, 15.
     */
    static final ArrayList<Integer> wrongStates = new ArrayList<Integer>();
    private static final ArrayList<Integer> currentStates = new ArrayList<Integer>();
    static final ArrayList<Integer> blankStates = new ArrayList<Integer>();
    
    /* buffer containing user answers */
    private String[] userAnswers;
    
    /* count for questions (and current question index) */
    private int questionCount;
    /**
     * Index of the question being asked; becomes -1 once no blank question remains.
     */
    private int currentIndex = 0;

    /* game state carried through the bundle */
    private int gameState = 0;
        
    /* states for markers */
    private int[] markerStates = new int[questionCount];
    
    /* root view */
    private View rootView;
    
    /* answer input field */
    private EditText answerField;
    
    /* sides sizes */
    private int shorterSide, longerSide;
    
    /**
     * One marker per question and one connector fewer; connector i joins markers i and i + 1.
     */
    private final List<ImageView> markerViews = new LinkedList<ImageView>();    
    private final List<ImageView> connectorViews = new LinkedList<ImageView>();
    /**
     * Set in onAttach; used for sound playback and for the progressHelper that records results.
     */
    private GameActivity gameActivity;
    
    /* update markers views */
    private void updateMarkerLevels() {
    	
        // Each connector's level depends on the categories of the markers on both sides.
        // refreshMarkers must run first so the current question already holds a current code. If
        // no branch matches, the connector keeps its earlier level.
        for (int index = 0; index < questionCount - 1; index++) { 

            /* connector after a correct answer */
        	
            if (correctStates.contains(markerStates[index])) {
        		
            	// Left marker correct: right wrong gives 2, blank 3, correct 0, and right being
            	// the current question 1.
            	if (wrongStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(2);
            	} else if (blankStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(3);
            	} else if (correctStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(0);
            	} else if (index + 1 == currentIndex) {
                    connectorViews.get(index).setImageLevel(1);
                }
            }

            // Left marker wrong: the same cases give 6, 7, 4 and 5.
            if (wrongStates.contains(markerStates[index])) {
            	
            	if (wrongStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(6);
            	} else if (blankStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(7);
            	} else if (correctStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(4);
                } else if (index + 1 == currentIndex) {
                    connectorViews.get(index).setImageLevel(5);
                } 
            }

            /* connector after the current question */
            
            if (currentStates.contains(markerStates[index])) {
            	
            	// Left marker current: right wrong gives 13, blank 12, correct 11.
            	if (wrongStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(13);
            	} else if (blankStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(12);
            	} else if (correctStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(11);
            	} 
                
            	
            }
            
            // Left marker blank: right wrong gives 10, correct 8, current 9, blank 14. Example:
            // markers correct, current, blank give connector levels 1 and then 12.
            if (blankStates.contains(markerStates[index])) {

            	if (wrongStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(10);
            	} else if (correctStates.contains(markerStates[index + 1])) {
            		connectorViews.get(index).setImageLevel(8);
            	} else if (currentStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(9);
                } else if (blankStates.contains(markerStates[index + 1])) {
                    connectorViews.get(index).setImageLevel(14);
                }
            }
        }
    }

    /* check user answer */
    private boolean checkAnswer() {
        
    	// The stored user answer was already trimmed by submitAnswer.
    	final String userAnswer = userAnswers[currentIndex];
        final String wordAnswer = answers[currentIndex];
        boolean result = false;
        
        if (LaunchApplication.getCurrentProduct().hasGameDatabase()) {                		
            
        	// Game-database products need an exact match apart from case, then log the word,
        	// outcome, language and sound parameter.
        	result = userAnswer.equalsIgnoreCase(wordAnswer);
            gameActivity.progressHelper.recordResult(wordAnswer, result,
                    GameActivity.language,
                    soundParams[currentIndex]);
            
        } else {

        	final Dictionary dictionary = GameCompatibility.getDictionary(GameActivity.language);
            final ArrayList<String> implicitAnswers = new ArrayList<String>();
            
            // splitEncoded turns the stored answer into a list of strings, and a match with any
            // one of them counts as correct.
            implicitAnswers.addAll(WordListStore.splitEncoded(answers[currentIndex]));

            final WordItem w;
            
            // For languages in JNIEngine.languages the word item is found by an index derived from
            // the alternatives; otherwise it is looked up by answer text and its label resolved.
            if (JNIEngine.languages.contains(LanguageSettings.fromCode(GameActivity.language))) {
            	w = dictionary.lookupWordItem(null, GameCompatibility.findWordIndex(dictionary, implicitAnswers, true), false, false);
        	} else {
            	w = dictionary.lookupWordItem(answers[currentIndex], -1, false, false);
            	w.setLabel(GameCompatibility.resolveLabel(w, dictionary));
            }

            for (String s : implicitAnswers) {

            	// Lengths are compared on the raw strings before the normalised engine comparison,
            	// so a five-letter answer is never compared with a six-letter alternative. The
            	// trailing || keeps result true once any alternative has matched.
            	result = ((userAnswer.length() == s.length()) && 
                        (0 == dictionary.getEngine().compareStringsIgnoreCase(
                                GameLoader.normalize(s),
                                GameLoader.normalize(userAnswer.trim())))) || result; 	

        	}

            gameActivity.progressHelper.updateItem(w, result);

        }

        return result;

    }
    
    /* submit answer in answer-field */
    private void submitAnswer() {
        
    	// Empty or whitespace-only input is ignored, leaving the question and its marker
    	// unchanged.
    	if (answerField.getText().toString().trim().length() != 0) {
            
            userAnswers[currentIndex] = answerField.getText().toString().trim();
        	
            if (currentIndex == 0) {
                
            	// Codes by position: first question 1 if correct, 7 if wrong, or 13 and 14 when it
            	// is the only question; last 2 or 8; middle 0 or 6.
            	markerStates[currentIndex] = checkAnswer() ? (
                		
            			(questionCount == 1) ? 13 : 1) 
            			: (
                		
            					(questionCount == 1) ? 14 : 7
            			
            					); 
            
            } else if (currentIndex == questionCount - 1) {
            	markerStates[currentIndex] = checkAnswer() ? 2 : 8;
            } else {
                markerStates[currentIndex] = checkAnswer() ? 0 : 6;
            }

            answerField.setText("");
            // The next question is the first blank after this one, else the earliest blank; -1
            // means every question has an answer.
            currentIndex = findNextBlankIndex(currentIndex);
            
            if (currentIndex == -1) { 
            	showResults();
            } else {

                refreshMarkers();
                updateMarkerLevels();
                // performClick goes through onClick to playSound, so the next word is spoken at
                // once.
                findView(R.id.spelling_game_play_sound).performClick();

            }

        }

    }

    /* find first available blank index */
    private int findFirstBlankIndex() { 
    	
        // Scans from the start for 9, 10 or 11, the blank codes that onViewCreated and
        // skipQuestion assign.
        for (int index = 0; index < markerStates.length; index++) {
        	
            if (markerStates[index] == 9 || markerStates[index] == 10 || markerStates[index] == 11) { 
                return index; 
            }
        }
        
        return -1;
    }    

    /* skip current question */
    private void skipQuestion() {
    	
        if (currentIndex != -1) {
        	
        	// A skipped question gets an empty answer and its blank code back, so it is asked
        	// again once later blanks run out.
        	userAnswers[currentIndex] = "";

            if (currentIndex == 0) {
            	markerStates[currentIndex] = 10;
            } else if (currentIndex == questionCount - 1) { 
                markerStates[currentIndex] = 11;
            } else { 
                markerStates[currentIndex] = 9;
            }
           			
			answerField.setText("");
			// When the skipped question is the only blank left, the search returns it again.
			currentIndex = findNextBlankIndex(currentIndex);

			if (currentIndex == -1) {
                showResults();
            } else {

                refreshMarkers();
                updateMarkerLevels();
                findView(R.id.spelling_game_play_sound).performClick();

            }
        }
    }

    /* show results of game run */
    private void showResults() {
    	
    	Bundle resultsBundle = new Bundle();
    	
        // onSaveInstanceState writes answers, marker states, user answers, sound parameters and elapsed time into
        // the bundle the results screen gets.
        onSaveInstanceState(resultsBundle);
        final InputMethodManager mgr = (InputMethodManager)getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 3 ^ 3 evaluates to 0, so no hide flags are passed.
        mgr.hideSoftInputFromWindow(answerField.getWindowToken(),  3 ^ 3);

        ResultsFragment resultsFragment = new ResultsFragment();
		
        // The results screen receives the same keys this fragment saves on recreation.
        resultsFragment.setArguments(resultsBundle);
				
		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.fragment_parent, resultsFragment);
        transaction.commit();

    }

    /* play current sound */
    private void playSound() {
    	
        // Non-Chinese words play by sound parameter; Chinese words speak header 1 that BrandSpecs
        // gives for the answer.
        if (!GameActivity.language.equals(LanguageSettings.Chinese.code)) {
            gameActivity.playSoundParam(soundParams[currentIndex]);
        } else {
        	
            final String showSecondary = BrandSpecs.getInstance().getHeaderForIndex(1, answers[currentIndex]);
        
            if (TextUtils.isEmpty(showSecondary)) {
                // An empty header is logged and the spelling statistics entry is removed from the
                // preferences instead of playing anything.
                Log.w("shdd", "Mark spelling base to reset after restart",
                        new IllegalStateException("answer.showSecondary should not be empty"));
                PrefsFile.Spelling.getPreferences().edit().remove(SpellStatistics.statsTableName()).apply();
            } else {
                gameActivity.playSecondaryWord(TextUtils.isEmpty(showSecondary) ? answers[currentIndex]
                        : showSecondary);
            }
            
        }
    }

    /* setup markers */
    private void setupMarkers() {
    	
        // Clearing the lists and the layout first lets this run again on a retained root view
        // without duplicating markers.
        markerViews.clear();
        connectorViews.clear();

        final LinearLayout markersLayout = (LinearLayout)findView(R.id.answers_markers_ll);
        markersLayout.removeAllViews();
        
        for (int i = 0; i < questionCount; ++i) {

            // Inflated without a parent; addView then gives each view default
            // LinearLayout.LayoutParams, which resizeMarkers casts and edits.
            ImageView markerImage = (ImageView) (getActivity()).getLayoutInflater()
                    .inflate(R.layout.answer_marker, null);
            ImageView connectorImage = (ImageView) (getActivity()).getLayoutInflater()
                    .inflate(R.layout.answer_connector, null);

            markerViews.add(markerImage);
            markersLayout.addView(markerImage);
            
            // The last marker gets no connector, keeping connector i between markers i and i + 1.
            if (i != questionCount - 1) {
                connectorViews.add(connectorImage);
                markersLayout.addView(connectorImage);
            }
       
        }

        // Order matters: refreshMarkers writes the current code, updateMarkerLevels reads it, and
        // resizeMarkers needs the views already in the layout.
        refreshMarkers();
        updateMarkerLevels();
        resizeMarkers();
    
    }

    /* resize markers */
    private void resizeMarkers() {	

    	/* resize markers height and width - size on screen */	
        for (int i = 0; i < markerViews.size(); i++) {

            // Sizes scale with shorterSide. For 1080 pixels the end markers become 86 by 76 and
            // the middle ones 82 by 72.
            final double sideIndent = 25;
            

            final LinearLayout.LayoutParams params = 
                    (LinearLayout.LayoutParams) markerViews.get(i).getLayoutParams();
            // End markers use factors 2 and 1.8 instead of 1.9 and 1.71, so they come out slightly
            // larger.
            params.height = (int) ((double) shorterSide *
                    ((i == 0) || (i == (markerViews.size() - 1))? 2 : 1.9) /
                    sideIndent);
            params.width = (int) ((double) shorterSide *
                    ((i == 0) || (i == (markerViews.size() - 1))? 1.8 : 1.71) /
                    sideIndent - 1d);
            markerViews.get(i).setLayoutParams(params);

        }

        /* resize connectors height and width - size on screen */
        for (int i = 0; i < connectorViews.size(); i++) {

            final LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) connectorViews.get(i).getLayoutParams();
            // For 1080 pixels a connector becomes 68 high and 26 wide.
            params.height = (int)((double)shorterSide * 1.9 / 30);
            params.width = (int)((double)shorterSide * 1.9 / 75 - 1);
            connectorViews.get(i).setLayoutParams(params);
        
        }     
    
    }

    /* restore game state from bundle */
    private void restoreState(Bundle savedInstanceState) {
    	
        // Sizes markerStates and userAnswers to the answers array; onViewCreated fills
        // markerStates and replaces both arrays with saved ones when present.
        answers = savedInstanceState.getStringArray("answers");
    	soundParams = savedInstanceState.getIntArray("soundparam");
        questionCount = answers.length;
        markerStates = new int[questionCount];
        userAnswers = new String[questionCount];

        gameState = savedInstanceState.getInt("gameState");
        
    }

    /* find view by id */
    private View findView(int id) {
    
    	return rootView.findViewById(id);
    
    }

    /* refresh (update info about game state on screen) markers */
    private void refreshMarkers() {
    	
        // Non-current markers show their stored code; the current marker is switched to a current
        // code and that code is written back into markerStates, so blank searches pass over it.
        for(int index = 0; index < questionCount; index++) {
    	    
        	final ImageView markerView = markerViews.get(index);

            /* if currentIndex != index */
            if (index != currentIndex) {
                /* set level by state */
                markerView.setImageLevel(markerStates[index]);
            }

            /* if currentIndex == index */
            else {

                /* if first*/
                if (index == 0) {
                	
                	// A one-question round uses 12, a first question among several uses 4.
                	markerView.setImageLevel(questionCount == 1 ? 12 : 4);
                    markerStates[index] = questionCount == 1 ? 12 : 4;
                
                }

                /* if last or other */
                else { 
                    if (index == questionCount - 1) {
                    	
                    	markerView.setImageLevel(5);
                        markerStates[index] = 5;
                  
                    } else {

                    	markerView.setImageLevel(3);
                        markerStates[index] = 3;
                        
                    }
                }
            
            }

        }
    
    }

    /* find next blank index */
    private int findNextBlankIndex(int previouseIndex) {

        // Indices up to and including previouseIndex are skipped, and with no later blank the scan
        // restarts at 0. Example: five questions, index 1 skipped, index 4 just answered, so 1 is
        // returned.
        for (int index = 0; index < markerStates.length; index++) {
        	
            if (index <= previouseIndex) {
            	continue;
            }
            
            if (markerStates[index] == 9 ||
            		markerStates[index] == 10 ||
            		markerStates[index] == 11){ 

            	return index;
            
            }
        }
        
        return findFirstBlankIndex();
    
    }

    /* starts the chronometer */
    @Override
    public void onResume() {
    	
        // Started here and stopped in onPause, so it ticks only while the fragment is resumed.
        super.onResume();

        ((Chronometer) findView(R.id.spelling_game_chrono)).start();

    }

    /* stops the chronometer */
    @Override
    public void onPause() {
    	
        super.onPause();

        ((Chronometer) findView(R.id.spelling_game_chrono)).stop();

    }

    /* called when creating view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// A retained rootView may still hang on its old parent and must be detached, since a view
    	// with a parent cannot be added again. Theme backgrounds are applied only on first
    	// inflation.
    	if (rootView != null) {
            
    		final ViewParent p = rootView.getParent();
            
            if (p instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) p;
                parent.removeView(rootView);
            }

        } else {

            rootView = (getActivity()).getLayoutInflater().inflate(
                    R.layout.spelling_game_play_layout, container, false);

            if (BrandSpecs.getInstance().getDefaultTheme() != null) {
            	
                BrandSpecs.getInstance().getDefaultTheme().applyBackground(true, rootView)
                        .applyBackground(true, rootView.findViewById(R.id.all_content));
            
            }

        }

    	return rootView;
    
    }

    /* called when activity attached */
    @Override
    public void onAttach(Activity activity) {
    	
        super.onAttach(activity);
        // The host must be a GameActivity, otherwise this cast throws ClassCastException.
        gameActivity = (GameActivity) activity;
    
    }

    /* fills the marker state sets and restores the game data */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        correctStates.add(0);
        correctStates.add(1);
        correctStates.add(2);
        correctStates.add(13);

        wrongStates.add(6);
        wrongStates.add(7);
        wrongStates.add(8);
        wrongStates.add(14);

        currentStates.add(3);
        currentStates.add(4);
        currentStates.add(5);
        currentStates.add(12);

        blankStates.add(9);
        blankStates.add(10);
        blankStates.add(11);
        blankStates.add(15);

        // Saved state wins; otherwise the bundle from getArguments() is used.
        if (savedInstanceState != null) {

            // Reads the answers and soundparam arrays that onSaveInstanceState stored.
            restoreState(savedInstanceState);

        } else {

            Bundle bundle = getArguments();

            if (bundle != null) {
            	restoreState(bundle);
            }
        
        }

        /* screen sizes must be set */
        longerSide = getResources().getDisplayMetrics().heightPixels;
        shorterSide = getResources().getDisplayMetrics().widthPixels;

        // Swapped so shorterSide is the smaller dimension in either orientation; resizeMarkers
        // uses only shorterSide.
        if (longerSide < shorterSide) {

        	final int temp = longerSide;
            longerSide = shorterSide;
            shorterSide = temp;

        }
    
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
        super.onViewCreated(view, savedInstanceState);

        // Every question starts blank: 10 for the first, also when it is the only one, 11 for the
        // last, 9 between.
        for (int i = 0; i < questionCount; i++) {

            if (i == 0) {
                markerStates[i] = 10;
            } else if (i == questionCount - 1) {
                markerStates[i] = 11;
            } else {
                markerStates[i] = 9;
            }
        }

        findView(R.id.spelling_game_play_sound).setOnClickListener(this);
        findView(R.id.spelling_game_next_button).setOnClickListener(this);
        findView(R.id.skip_button).setOnClickListener(this);
        answerField = (EditText)findView(R.id.spelling_game_answer_field);
        
        
        // Holds the saved elapsed milliseconds; setting the base to now minus it resumes the
        // count, so 42000 saved shows 0:42.
        long chronoPseudoBase = 0;

        if (savedInstanceState != null) {
            // Saved state replaces those defaults; each key string must match the one written in
            // onSaveInstanceState.
            if (savedInstanceState.containsKey("markerStates")) {
                markerStates = savedInstanceState.getIntArray("markerStates");
                currentIndex = savedInstanceState.getInt("curentQuestionIndex");
                chronoPseudoBase = savedInstanceState.getLong("chronoDelta");
                userAnswers = savedInstanceState.getStringArray("userAnswers");
            }
        }

        ((Chronometer) findView(R.id.spelling_game_chrono)).setBase(SystemClock.elapsedRealtime() - chronoPseudoBase);

        setupMarkers();
        // Speaks the current word as soon as the view is ready.
        findView(R.id.spelling_game_play_sound).performClick();
        
        /* Show the soft keyboard */
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(3,3);
        answerField.requestFocus();
        
        answerField.setOnKeyListener(new View.OnKeyListener() {
		    
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        
				/* If the event is a key event on the "enter" button */
		        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

		        	// Enter is consumed even on an empty field; a non-empty field submits through
		        	// the next button.
		        	if (answerField.getText().length() != 0) {
		        		
		        		findView(R.id.spelling_game_next_button).performClick(); 	
		        	
		        	}
		        
		        	return true;
		        
		        } 
		      
		        return false;
		    
			}
			
		});


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // restoreState and onViewCreated read these keys back, and showResults hands the same
        // bundle to ResultsFragment.
        outState.putStringArray("answers", answers);
        outState.putIntArray("markerStates", markerStates);
        outState.putInt("curentQuestionIndex", currentIndex);
        outState.putStringArray("userAnswers", userAnswers);
        outState.putIntArray("soundparam", soundParams);
        // Stored as elapsed time rather than a base, since elapsedRealtime differs by the time it
        // is read again.
        outState.putLong("chronoDelta", SystemClock.elapsedRealtime() -
                ((Chronometer) findView(R.id.spelling_game_chrono)).getBase());

        outState.putInt("gameState", gameState);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spelling_game_play_sound:
                playSound();
                break;

            case R.id.spelling_game_next_button:
                submitAnswer();
                break;

            case R.id.skip_button:
                skipQuestion();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
