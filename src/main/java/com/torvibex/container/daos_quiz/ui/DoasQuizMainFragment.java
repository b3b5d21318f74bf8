/*
 * Builds the quiz menu of start, achievements and clear-progress entries, and owns a QuizManager
 * that loads quiz data and reports progress. Each entry forwards a QuizAction to the host
 * activity, which must implement ActionListener. The host calls updateProgress and resetProgress
 * back when scores change or progress is wiped. While data loads, the progress bar replaces the
 * list; the ProgressListener given to QuizManager brings the list back and refreshes the
 * answered-count text and the clear button.
 */
package com.torvibex.container.daos_quiz.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.daos_quiz.QuizManager;
import com.torvibex.container.daos_quiz.ui.dialog.BuyDialog;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

/**
 * Main Fragment contains Top menu of DAOS quiz game.
 */
public class DoasQuizMainFragment extends Fragment {

    private View rootView;
    private ActionListener listener;

    /**
     * Recreated in every onCreateView, so its listener always updates the current views.
     */
    private QuizManager quizManager;
    private ProgressBar progressBar;
    private LinearLayout listLayout;


    // progress summary views
    private TextView answeredText;
    private View clearButton;

    /**
     * Shows the menu list when status is true, the progress bar otherwise.
     */
    private void setLoading(boolean status) {
        if (status) {
            progressBar.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar; the list comes back only when the ProgressListener built in
     * initViews fires.
     */
    private void resetQuiz() {
        quizManager.loadQuizData();
        setLoading(false);
    }

    /**
     * apply branding
     */
    private void applyBranding() {
        ThemeSelector theme = BrandSpecs.getInstance().getThemeSelector();
        if (theme != null) {
            theme.applyBackground(true, rootView).applyBackground(true, listLayout);
        }
    }

    private void initViews() {
        View startButton = rootView.findViewById(R.id.take_quiz);
        answeredText = (TextView) rootView.findViewById(R.id.answered_question);
        View achButton = rootView.findViewById(R.id.achievement);
        clearButton = rootView.findViewById(R.id.clear_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        listLayout = (LinearLayout) rootView.findViewById(R.id.list);

        if (DeviceUtils.isTablet()) {
            rootView.findViewById(R.id.img1).setVisibility(View.GONE);
            rootView.findViewById(R.id.img3).setVisibility(View.GONE);
            rootView.findViewById(R.id.img4).setVisibility(View.GONE);
        }

        quizManager = new QuizManager(getContext(), new ProgressListener() {
            @Override
            public void onProgressChanged() {
                setLoading(true);
                updateProgress();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A product that is not the full version and has reached the trial limit gets the
                // purchase dialog instead of a quiz.
                if (!LaunchApplication.getCurrentProduct().isFullVersion() && quizManager.isTrialLimitReached()) {
                    new BuyDialog().show(getFragmentManager(), "buyDialog");
                } else {
                    listener.onAction(QuizAction.START);
                }
            }
        });
        achButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(QuizAction.ACHIEVEMENTBADGES);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on click, as updateProgress only dims the button and marks it
                // unclickable.
                if (quizManager.hasProgress()) {
                    listener.onAction(QuizAction.CLEARPROGRESS);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails at once when attached to an activity that cannot receive menu actions.
        if (false == getActivity() instanceof ActionListener) {
            throw new IllegalArgumentException("Parent activity of " + getClass().getCanonicalName() + " must implements " + ActionListener.class.getCanonicalName());
        }
        listener = (ActionListener) getActivity();
        rootView = inflater.inflate(R.layout.mdoas_quiz_main_fragment, null);
        initViews();
        // Runs after initViews because setLoading and the manager need the views and fields
        // assigned there.
        resetQuiz();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, but its views and QuizManager are
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyBranding();
    }

    /**
     * The clickable state is set here, after initViews, because setting a click listener makes a
     * view clickable again.
     */
    public void updateProgress() {
        if (quizManager.hasProgress()) {
            clearButton.setAlpha(1.0f);
            clearButton.setClickable(true);
        } else {
            clearButton.setAlpha(0.5f);
            clearButton.setClickable(false);
        }
        // Example: 12 stored correct answers in the free version gives "12/385 questions answered
        // correctly"; in other versions the total is the manager's question count.
        answeredText.setText(String.format("%d/%d questions answered correctly", quizManager.storedItemCount(), LaunchApplication.isFreeVersion() ? 385 : quizManager.getQuestionCount()));
    }

    /**
     * Clears stored progress and shows the progress bar; the list returns when the
     * ProgressListener fires.
     */
    public void resetProgress() {
        quizManager.reset();
        setLoading(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A zero count means quiz data is not loaded yet, and the ProgressListener does the
        // refresh instead.
        if (quizManager.getQuestionCount() != 0) {
            updateProgress();
        }
        applyBranding();

    }

    /**
     * Interface used by activity to implement actions of menu
     */
    public interface ActionListener {
        /**
         * Action on menu items must is implemented by appropriate activity
         */
        void onAction(QuizAction action);
    }

    /**
     * Interface that implements any classes in order to listen progress updates
     */
    public interface ProgressListener {
        /**
         * Implemented in initViews, where it shows the list again and refreshes the progress
         * views.
         */
        void onProgressChanged();
    }
}
