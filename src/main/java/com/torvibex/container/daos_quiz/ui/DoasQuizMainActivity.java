/*
 * Hosts the quiz menu and routes its actions: on a tablet the quiz or the achievement list goes
 * into the right panel beside the menu fragment, and on a phone a separate activity is started
 * instead. An action that would leave a quiz whose state is IN_PROGRESS first shows a quit dialog
 * through BrandSpecs. The positive answer reaches onButton with the same DialogTag and carries out
 * the deferred action. Right-panel fragments are tagged with their canonical class name, and those
 * tags are how the activity tests whether a pane is shown and finds it to remove.
 */
package com.torvibex.container.daos_quiz.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

/**
 * Quiz game menu screen; on two-pane layouts the quiz and the achievements are shown in the right panel.
 */
public class DoasQuizMainActivity extends ActionBarActivity implements DoasQuizFragment.ScoreListener, DoasQuizMainFragment.ActionListener, CommonDialogFragment.ButtonListener {

    private DoasQuizMainFragment menuFragment;
    private DoasQuizFragment quizFragment;
    private DoasAchievementFragment achievementFragment;
    private TextView titleView;

    /**
     * On a tablet a quiz pane that is showing is replaced by a fresh DoasQuizFragment, which
     * restarts it; with no quiz pane shown, the cached fragment from getQuizFragment is added. On
     * a phone the quiz runs in DoasQuizActivity.
     */
    private void startQuiz() {
        if (DeviceUtils.isTablet()) {
            if (isQuizShowing()) {
                quizFragment = new DoasQuizFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, quizFragment, quizFragment.getClass().getCanonicalName()).commit();
            } else {
                showFragmentByClass(getQuizFragment());
            }
        } else {
            DoasQuizActivity.start(this);
        }
    }

    /**
     * Last step of the clear-progress flow: wipes stored progress through the menu fragment and
     * removes any open quiz or achievement pane so neither shows old results.
     */
    private void clearProgress() {
        Toast.makeText(this, R.string.quiz_clear_progress, Toast.LENGTH_SHORT).show();
        menuFragment.resetProgress();
        resetQuizFragments();
    }

    /**
     * Skips the transaction when a fragment with the same class tag is already in the manager, so
     * repeated taps do not recreate the pane.
     */
    private void showFragment(final Fragment fragment, final String tag) {
        if (!isFragmentShown(fragment)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, fragment, tag).commit();
        }
    }

    /**
     * Shows the branded quit-quiz dialog; the chosen button comes back through onButton with this
     * tag.
     */
    private void showDialog(DialogTag dialogTag) {
        BrandSpecs.getInstance().showQuitQuizDialog(this, dialogTag);
    }

    /**
     * Shows the branded clear-progress confirmation dialog; its answer reaches onButton with the
     * given tag.
     */
    private void hideDialog(DialogTag dialogTag) {
        BrandSpecs.getInstance().showClearProgressDialog(this, dialogTag);
    }

    private boolean isFragmentShown(final Fragment fragment) {
        return getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName()) != null;
    }

    private void showFragmentByClass(final Fragment fragment) {
        showFragment(fragment, fragment.getClass().getCanonicalName());
    }

    /**
     * Needs both checks: quizFragment is null after showAchievements, and a non-null fragment may
     * already have been removed from the manager by resetQuizFragments.
     */
    private boolean isQuizShowing() {
        return null != quizFragment && null != getSupportFragmentManager().findFragmentByTag(quizFragment.getClass().getCanonicalName());
    }

    private void resetQuizFragments() {
        // The lookup is by class tag and the pane it finds is the one removed, so nothing is done
        // when that pane was never added.
        final Fragment shownQuiz = getSupportFragmentManager().findFragmentByTag(DoasQuizFragment.class.getCanonicalName());
        if (null != shownQuiz) {
            getSupportFragmentManager().beginTransaction().remove(shownQuiz).commit();
        }
        final Fragment shownAchievements = getSupportFragmentManager().findFragmentByTag(DoasAchievementFragment.class.getCanonicalName());
        if (null != shownAchievements) {
            getSupportFragmentManager().beginTransaction().remove(shownAchievements).commit();
        }
        // Goes through the overridden setTitle, so the custom action-bar title view is reset too.
        this.setTitle(R.string.quiz_game_name);
    }

    /**
     * Creates the quiz pane once and reuses it while the field stays non-null.
     */
    private DoasQuizFragment getQuizFragment() {
        if (null == quizFragment) {
            quizFragment = new DoasQuizFragment();
        }
        return quizFragment;
    }

    private void showAchievements() {
        if (DeviceUtils.isTablet()) {
            // Dropping the quiz reference makes every IN_PROGRESS check in this class skip the
            // quit dialog while achievements are shown.
            quizFragment = null;
            achievementFragment = new DoasAchievementFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, achievementFragment, achievementFragment.getClass().getCanonicalName()).commit();
        } else {
            DoasQuizAchievementActivity.start(this);
        }
    }

    /*
     * *******************************************************************************************
     * ** implementation of DoasQuizFragment.ScoreListener
     * *******************************************************************************************
     */
    @Override
    public void onScoreChanged(int score) {
        // The score value is not used; the menu fragment reads progress again itself.
        menuFragment.updateProgress();
    }

    /*
     * ********************************************************************************************
     * ** implementation of DoasQuizMainFragment.ActionListener
     * ********************************************************************************************
     */
    @Override
    public void onAction(QuizAction action) {
        // Actions are dropped while the base activity reports input as blocked; QUESTTIONCOMPLETED
        // has no case and does nothing.
        if (!isInputBlocked()) {
            switch (action) {
                case START:
                    // Example: tapping Start while the quiz pane is IN_PROGRESS shows
                    // TAG_STOP_QUIZ_FOR_RESTART; confirming it calls startQuiz, which replaces the
                    // running quiz with a new one.
                    if (null != quizFragment && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
                        showDialog(DialogTag.TAG_STOP_QUIZ_FOR_RESTART);
                    } else {
                        startQuiz();
                    }
                    break;
                case ACHIEVEMENTBADGES:
                    if (null != quizFragment && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
                        showDialog(DialogTag.TAG_STOP_QUIZ_FOR_ACHIEVEMENTBADGES);
                    } else {
                        showAchievements();
                    }
                    break;
                case CLEARPROGRESS:
                    if (null != quizFragment && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
                        showDialog(DialogTag.TAG_STOP_QUIZ_FOR_CLEARPROGRESS);
                    } else {
                        // Even with no running quiz, clearing needs confirmation: the
                        // clear-progress dialog is shown, and its TAG_CLEARPROGRESS answer leads
                        // to clearProgress.
                        hideDialog(DialogTag.TAG_CLEARPROGRESS);
                    }
                    break;
            }
        }
    }

    /*
     * ********************************************************************************************
     * ** implementation of CommonDialogFragment.ButtonListener
     * ********************************************************************************************
     */
    @Override
    public void onButton(DialogTag tag, int button, Bundle extra) {
        // Only the positive button acts; any other button leaves the quiz and panes as they were.
        if (Dialog.BUTTON_POSITIVE == button) {
            switch (tag) {
                case TAG_STOP_QUIZ_FOR_CLEARPROGRESS:
                    // Clearing during a quiz takes two confirmations: this one closes the panes,
                    // then the clear-progress dialog must be confirmed as well.
                    resetQuizFragments();
                    hideDialog(DialogTag.TAG_CLEARPROGRESS);
                    break;
                case TAG_STOP_QUIZ_FOR_RESTART:
                    startQuiz();
                    break;
                case TAG_STOP_QUIZ_FOR_ACHIEVEMENTBADGES:
                    showAchievements();
                    break;
                case TAG_STOP_QUIZ_BACK_PRESSED:
                    // A confirmed back press closes the quiz pane rather than leaving the
                    // activity.
                    if (isFragmentShown(quizFragment)) {
                        resetQuizFragments();
                    }
                    break;
                case TAG_CLEARPROGRESS:
                    clearProgress();
                    break;
            }
        }
    }

    @Override
    public ActionBarActivity.ActivityKind getActivityKind() {
        return ActionBarActivity.ActivityKind.FLASHCARDS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same spacer weights as onCreate so the layout matches the new configuration.
        DeviceUtils.applySpacerWeights(this,
                DeviceUtils.isTablet() ?
                        R.dimen.left_right_spacer_weight_twopanes :
                        R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("shdd", "" + hashCode() + "|\tDoasQuizMainActivity.onCreate ; savedInstanceState : " + (savedInstanceState != null)

        );
        // The menu layout is inflated into the drawer layout's content frame; tablets get the
        // two-panel variant that holds right_panel.
        View v = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        getLayoutInflater().inflate(DeviceUtils.isTablet() ? R.layout.doas_quiz_main_activity_twopanel : R.layout.doas_quiz_main_activity, (ViewGroup) v.findViewById(R.id.content_frame), true);
        setContentView(v);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        // The custom back button keeps the same quit-dialog guard as the hardware back key and the
        // home item.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isQuizShowing() && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
                    showDialog(DialogTag.TAG_STOP_QUIZ_BACK_PRESSED);
                } else {
                    onBackPressed();
                }

            }
        });
        titleView.setText(R.string.quiz_game_name);
        DeviceUtils.applySpacerWeights(this,
                DeviceUtils.isTablet() ?
                        R.dimen.left_right_spacer_weight_twopanes :
                        R.dimen.left_right_spacer_weight_center);
        // The menu fragment is declared in the layout, so it is found by id rather than added;
        // onScoreChanged and clearProgress rely on this reference.
        menuFragment = (DoasQuizMainFragment) getSupportFragmentManager().findFragmentById(R.id.doas_quiz_menu_fragment);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity is not finished while the quit dialog
        // is open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isQuizShowing() && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
            showDialog(DialogTag.TAG_STOP_QUIZ_BACK_PRESSED);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId() && isQuizShowing() && DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
            showDialog(DialogTag.TAG_STOP_QUIZ_BACK_PRESSED);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        titleView.setText(titleId);
    }
}
