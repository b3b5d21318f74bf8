package com.torvibex.container.flashcard.ui;

/**
 * The entries of the flashcard home menu.
 */
public enum FlashcardAction {
    BUTTON_START_TEST,
    BUTTON_OPEN_SETTINGS,
    BUTTON_DELETE_ALL
}
