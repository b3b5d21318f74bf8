/*
 * Shows the spelling game's results screen: it reads the correct answers, the player's answers,
 * per-question marker states, sound parameters and elapsed time from saved state or fragment
 * arguments, then renders a score headline, the time and one row per question. Each row marks the
 * outcome through PlayFragment's state sets and shows either the correct word or the player's
 * struck-through attempt followed by the correct word. Each row also has two toggles: a favourites
 * icon backed by the host GameActivity's session store, and a spelling-list icon backed by its
 * progressHelper. Toggling the spelling list also decides whether the restart button stays
 * enabled. onAttach must run before onViewCreated, because the rows and buttons use gameActivity.
 */
package com.torvibex.container.spell_game;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.WordListStore;
import com.evrivo.wrappers.engine.JNIEngine;

public class ResultsFragment extends Fragment {

    private View rootView;
    private String[] answers;
    private String[] userAnswers;
    private int[] markerStates;
    private int[] soundParams;
    private long chronoDelta;
    private int answerCount;
    private GameActivity gameActivity;
    private Button restartButton;
    private FavoritesStore favourites;

    /**
     * Builds "userAnswer correct" as one string. The strikethrough covers only the player's
     * letters, and red covers the space plus the decoded, lower-cased correct word. For example,
     * "hous" against a decoded "House" gives "hous house", with strikethrough over 0–4 and red
     * over 4–10.
     */
    private Spannable formatStruckAnswer(String answer, String userAnswer) {
        Spannable spannable = new SpannableString(userAnswer + " " + WordListStore.joinDecoded(answer).toLowerCase());
        spannable.setSpan(new StrikethroughSpan(), 0, userAnswer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fc_red)), userAnswer.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The score replaces "%s" in the template, so the score text starts at the index where "%s"
     * stood. For example, 7 of 10 gives "7/10" (length 4), and the 30 dip size span covers
     * slashPos to slashPos+4.
     */
    private void setCongratsText(TextView tv, int countCorrect) {
        String congrats = getResources().getString(R.string.spelling_game_congrats);
        final int slashPos = congrats.indexOf("%s");
        String s = String.format("%s/%s", countCorrect, GameActivity.questionCount);
        int slen = s.length();
        SpannableString ss = new SpannableString(String.format(congrats, s));
        ss.setSpan(new AbsoluteSizeSpan(30, true), slashPos, slashPos + slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
    }

    /**
     * A state counts as correct only if it is in PlayFragment.correctStates, and every other
     * state, including unknown ones, counts as not correct.
     */
    private int countCorrect() {
        int count = 0;
        for (int state : markerStates)
            if (PlayFragment.correctStates.contains(state))
                ++count;
        return count;
    }

    private void populateMarkers() {
        LinearLayout parent = (LinearLayout) findView(R.id.spelling_game_results_markers);
        Dictionary dictionary;
        // Clears earlier rows so that calling this again rebuilds the list instead of appending
        // duplicates.
        parent.removeAllViews();
        for (int i = 0; i < answerCount; ++i) {
            LinearLayout line = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.spelling_game_results_line, null);
            TextView answer = (TextView) line.findViewById(R.id.answer);
            final ImageView icon = (ImageView) line.findViewById(R.id.icon_favourites);
            ImageView spellingPic = (ImageView) line.findViewById(R.id.add_to_spelling);
            // The level of the left compound drawable picks the marker image: 2 for correct, 3 for
            // wrong and 0 for blank. A state in none of the sets leaves the level unchanged.
            if (PlayFragment.correctStates.contains(markerStates[i]))
                answer.getCompoundDrawables()[0].setLevel(2);
            else if (PlayFragment.wrongStates.contains(markerStates[i]))
                answer.getCompoundDrawables()[0].setLevel(3);
            else if (PlayFragment.blankStates.contains(markerStates[i]))
                answer.getCompoundDrawables()[0].setLevel(0);
            // Correct answers show only the decoded, lower-cased word, and all other states show
            // the struck-through form from formatStruckAnswer.
            answer.setText(PlayFragment.correctStates.contains(markerStates[i]) ?
                    WordListStore.joinDecoded(answers[i]).toLowerCase() : formatStruckAnswer(answers[i], userAnswers[i]));
            parent.addView(line);

            //set favourites
            if(LaunchApplication.getCurrentProduct().isLimitedProduct()){
                icon.setVisibility(View.GONE);
            }else{
                dictionary = GameCompatibility.getDictionary(GameActivity.language);
                // For Chinese, if the current word list is not hieroglyphic, switch to the first
                // hieroglyphic list before the lookup. If no such list exists, the current list
                // stays selected.
                if(GameActivity.language.equals(LanguageSettings.Chinese.code) && dictionary.getAlphabetType(dictionary.getCurrentListId()) != JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph){
                    for(int j = 0; j < dictionary.getListCount(); j++) {
                        if(dictionary.getAlphabetType(j) == JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph) {
                            dictionary.selectList(j);
                            break;
                        }
                    }
                }

                final WordItem word;

                // Chinese words are looked up by an index that findWordIndex derives from the
                // split encoded answer, while other languages are looked up by the raw answer
                // text.
                if(GameActivity.language.equals(LanguageSettings.Chinese.code)){
                    word = LaunchApplication.getInstance().getOrCreateSession().resolveItem(LaunchApplication.getInstance().getOrCreateSession().lookupItem(dictionary.lookupWordItem(null, GameCompatibility.findWordIndex(dictionary, WordListStore.splitEncoded(answers[i]), JNIEngine.languages.contains(LanguageSettings.fromCode(GameActivity.language))), false, false)));
                }else
                    word = LaunchApplication.getInstance().getOrCreateSession().resolveItem(LaunchApplication.getInstance().getOrCreateSession().lookupItem(dictionary.lookupWordItem(answers[i], -1, false)));
                // The favourites icon stays enabled only when the word resolves to a non-negative
                // index and maps to the language's dictionary, and otherwise it is disabled.
                if(word != null && word.getIndex() >= 0 && GameCompatibility.findByDictionary(word, LanguageSettings.fromCode(GameActivity.language).dictionaryId) != null){
                    // The image reflects the stored state: the "dis" image means the word is
                    // already a favourite.
                    if(favourites.isWordStored(word)){
                        icon.setImageResource(R.drawable.icn_add_favorites_dis);
                    }else{
                        icon.setImageResource(R.drawable.icn_add_favorites);
                    }
                }else{
                    icon.setEnabled(false);
                }

                icon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Checks the session store at click time, so the toggle follows whatever
                        // the store holds at that moment, not the state when the row was built.
                        if(!gameActivity.getSession().isWordStored(word)){
                            // In the free version, a word that checkWordItem flags opens the
                            // upgrade dialog instead of being added.
                            if(LaunchApplication.isFreeVersion() && DictionaryUtils.ItemChecker.checkWordItem(word, GameCompatibility.getDictionary(GameActivity.language))){
                                Dialog dialog = new GameDialogs.UpgradeDialog((ActionBarActivity) getActivity());
                                dialog.setCancelable(true);
                                dialog.show();
                            }else{
                                gameActivity.getSession().addWord(word);
                                icon.setImageResource(R.drawable.icn_add_favorites_dis);
                                Utils.showFavouriteToast(gameActivity, true, ListType.FAVOURITES);
                            }
                        }else{
                            gameActivity.getSession().removeWord(word);
                            icon.setImageResource(R.drawable.icn_add_favorites);
                            Utils.showFavouriteToast(gameActivity, false, ListType.FAVOURITES);
                        }
                    }
                });
            }

            //set spelling
            if (answers[i] == null) {
                // A row without an answer gets a disabled lock icon and no spelling listener.
                spellingPic.setEnabled(false);
                spellingPic.setImageResource(R.drawable.icon_lock);
            } else {
                // Shows the "remove" image when progressHelper already has this word selected for
                // the current language.
                spellingPic.setImageResource(gameActivity.progressHelper.isSelected(answers[i], GameActivity.language)
                        ? R.drawable.spelling_remove : R.drawable.spelling_add);
                // The sound parameter at the same index is handed over as the listener's count.
                spellingPic.setOnClickListener(new SpellToggleListener(answers[i], soundParams[i]));
            }
        }
    }

    /**
     * Keys must match those written in onSaveInstanceState(Bundle). answerCount always follows the answers array
     * length.
     */
    private void restoreState(Bundle savedInstanceState) {
        // getLong returns 0 for a missing key, and onCreate treats 0 as "not set".
        answers = savedInstanceState.getStringArray("answers");
        soundParams = savedInstanceState.getIntArray("soundparam");
        userAnswers = savedInstanceState.getStringArray("userAnswers");
        markerStates = savedInstanceState.getIntArray("markerStates");
        chronoDelta = savedInstanceState.getLong("chronoDelta");
        answerCount = answers.length;
    }

    private View findView(int id) {
        // Only usable once onCreateView has assigned rootView.
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, and it is detached from its old
        // parent first because a view can have only one parent. The restart listener below is
        // attached again each time.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if(parent instanceof ViewGroup){
                ((ViewGroup) parent).removeView(rootView);
            }
        }else {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.spelling_game_results, container, false);
            if(BrandSpecs.getInstance().getDefaultTheme() != null) BrandSpecs.getInstance().getDefaultTheme().applyBackground(false, rootView);
        }
        restartButton = (Button) findView(R.id.restart_game);
        restartButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                int countquestions = gameActivity.progressHelper.countSelected(GameActivity.language);
                // Caps the restart at 10 questions: 14 selected words give 10, and 3 give 3.
                if(countquestions > 9) countquestions = 10;
                gameActivity.restartWithCount(countquestions);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a GameActivity.
        gameActivity = (GameActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so after recreation the values come from
        // onSaveInstanceState.
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
        else {
            Bundle args = getArguments();
            if (args != null)
                restoreState(args);
        }
        // An elapsed time of exactly 0 also counts as missing arguments, and soundParams is not
        // checked here.
        if (answers == null || userAnswers == null || markerStates == null || chronoDelta == 0)
            throw new IllegalArgumentException("Fragment arguments are not set.");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The temporary store is closed further down and replaced by the session store, which
        // populateMarkers needs, so populateMarkers has to run after that replacement.
        favourites = (FavoritesStore) new FavoritesStore(getActivity()).open();
        super.onViewCreated(view, savedInstanceState);
        int countCorrect = countCorrect();
        // Integer division truncates the percentage: 7 correct out of 9 gives 700/9 = 77.
        int gamePercent = countCorrect * 100 / markerStates.length;
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("SPELLING_GAME_COMPLETE", String.format("SUCCESS_RATE_%d", gamePercent));
        // The congratulation banner appears only when every one of the questionCount answers was
        // correct.
        findView(R.id.spelling_game_congrats).setVisibility(countCorrect == GameActivity.questionCount ? View.VISIBLE : View.GONE);
        setCongratsText((TextView) findView(R.id.spelling_game_results_title), countCorrect);
        TextView time = (TextView) findView(R.id.spelling_game_time);
        // Converts milliseconds to seconds as a float: 45300 becomes 45.3.
        time.setText(getString(R.string.spelling_game_time, chronoDelta / 1000f));
        favourites.close();
        favourites = gameActivity.getSession();
        populateMarkers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must stay in step with those read in restoreState.
        outState.putStringArray("answers", answers);
        outState.putIntArray("soundparam", soundParams);
        outState.putIntArray("markerStates", markerStates);
        outState.putStringArray("userAnswers", userAnswers);
        outState.putLong("chronoDelta", chronoDelta);
    }

    /**
     * Tells Utils.showFavouriteToast which list the added or removed message refers to.
     */
    public enum ListType{
        FAVOURITES, SPELLING
    }

    /**
     * Toggles one word in the spelling list, where count carries the sound parameter given to
     * recordWord.
     */
    class SpellToggleListener implements View.OnClickListener {
        final String word;
        final int count;

        SpellToggleListener(String word, int count) {
            this.word = word;
            this.count = count;
        }

        @Override
        public void onClick(View v) {
            boolean restartEnabled;
            // recordWord's result is taken as the new selection state: true shows the "remove"
            // image and the added toast.
            if(gameActivity.progressHelper.recordWord(word, GameActivity.language, count)) {
                ((ImageView)v).setImageResource(R.drawable.spelling_remove);
                Utils.showFavouriteToast(getActivity(), true, ListType.SPELLING);
            }else {
                ((ImageView)v).setImageResource(R.drawable.spelling_add);
                Utils.showFavouriteToast(getActivity(), false, ListType.SPELLING);
            }
            // This local count shadows the field and holds the number of words now selected for
            // the language.
            int count = gameActivity.progressHelper.countSelected(GameActivity.language);
            // Restart is disabled and faded to 0.3 only when no words are selected and
            // GameActivity.hasCustomCount is set.
            restartEnabled = !(count == 0 && GameActivity.hasCustomCount);
            restartButton.setEnabled(restartEnabled);
            SpellGameStartActivityCat.setViewAlpha(restartButton, count == 0 && GameActivity.hasCustomCount ? 0.3f : 1.0f);
        }
    }
}
