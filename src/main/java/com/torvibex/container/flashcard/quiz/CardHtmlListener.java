package com.torvibex.container.flashcard.quiz;

/**
 * Receives the HTML of a side of a quiz card.
 */
public interface CardHtmlListener {
    void onCardHtmlReady(String html, FlashCard.CardSide side, FlashCard card, boolean initiatedByUser);
}
