package com.torvibex.container.flashcard.quiz;

import java.io.Serializable;

/**
 * The state of a running quiz kept across a configuration change: the position, and per card
 * (in quiz order) its state, its result and which part of its flashcard it asks.
 */
public class QuizSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    final int index;
    final FlashCard.CardState[] states;
    final boolean[] results;
    final int[] parts;

    QuizSnapshot(int index, FlashCard.CardState[] states, boolean[] results, int[] parts) {
        this.index = index;
        this.states = states;
        this.results = results;
        this.parts = parts;
    }
}
