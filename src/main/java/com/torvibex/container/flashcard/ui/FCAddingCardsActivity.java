package com.torvibex.container.flashcard.ui;

import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.container.flashcard.model.Flashcard;

/**
 * Chooses the parts of the card being composed from an article (the box's pendingCard); the card
 * goes into the box when the screen pauses.
 */
public class FCAddingCardsActivity extends FCDetailSettingsActivity {

    /** Puts the pending card into the box unless it is there already, and saves the box. */
    static void storePendingCard(FlashCardBox box) {
        Flashcard card = box.pendingCard;
        if (card != null && box.findFlashcards(new long[]{card.getId()}).isEmpty()) {
            box.addCard(card);
        }
        box.pendingCard = null;
        box.save();
    }

    @Override
    protected Flashcard loadCard() {
        return box.pendingCard;
    }

    @Override
    protected void storeCard() {
        storePendingCard(box);
    }
}
