/*
 * Builds the quiz answer panel from the rootView's answers container and binds its positive and
 * negative buttons to one shared click listener.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;

class AnswerButtonPanel extends ButtonPanel {

    AnswerButtonPanel(final View.OnClickListener clickListener, final View rootView) {
        super(clickListener, rootView.findViewById(R.id.panel_answers));
        bindButtons(
                R.id.btn_positive_quiz,
                R.id.btn_negative_quiz
        );
    }
}
