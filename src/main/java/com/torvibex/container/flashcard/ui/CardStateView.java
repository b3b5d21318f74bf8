package com.torvibex.container.flashcard.ui;

import android.view.View;
import android.view.animation.Animation;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.flashcard.quiz.FlashCard.CardState;

/**
 * The buttons under a quiz card: "turn" while the front shows, the answers while the back shows,
 * "repeat" when the quiz is complete. Only the panel of the shown state is visible.
 */
class CardStateView {
    private final View turnButton;
    private final View repeatButton;
    private final View answersPanel;
    private View panel;

    CardStateView(View.OnClickListener clickListener, View rootView) {
        new AnswerButtonPanel(clickListener, rootView);
        answersPanel = rootView.findViewById(R.id.panel_answers);
        turnButton = rootView.findViewById(R.id.btn_turn_card_quiz);
        turnButton.setOnClickListener(clickListener);
        repeatButton = rootView.findViewById(R.id.btn_repeat_quiz);
        repeatButton.setOnClickListener(clickListener);
    }

    void showState(CardState state) {
        switch (state) {
            case SHOWING_BACK_SIDE:
                panel = answersPanel;
                break;
            case COMPLETE:
                panel = repeatButton;
                break;
            default:
                panel = turnButton;
                break;
        }
        for (View view : new View[]{turnButton, answersPanel, repeatButton}) {
            view.setVisibility(view == panel ? View.VISIBLE : View.GONE);
        }
    }

    void showStateAnimated(CardState state, Animation animation) {
        showState(state);
        panel.startAnimation(animation);
    }

    /** The panel of the state shown last. */
    View getPanel() {
        return panel;
    }
}
