package com.torvibex.container.flashcard.quiz;

import android.text.TextUtils;

import com.torvibex.container.flashcard.model.Flashcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A flashcard test: the selected parts of the cards in random order, asked one after the other.
 */
public class FlashCardQuiz {
    private final List<FlashCard> cards = new ArrayList<FlashCard>();
    private int index = -1;

    public FlashCardQuiz(List<Flashcard> flashcards) {
        for (Flashcard card : flashcards) {
            for (Flashcard part : card.getQuizParts()) {
                cards.add(new FlashCard(card, part));
            }
        }
        Collections.shuffle(cards);
    }

    /** The quiz of the snapshot; flashcards holds the flashcard of each question in quiz order. */
    public FlashCardQuiz(QuizSnapshot snapshot, List<Flashcard> flashcards) {
        for (int i = 0; i < flashcards.size() && i < snapshot.states.length; i++) {
            Flashcard card = flashcards.get(i);
            FlashCard quizCard = new FlashCard(card, card.getParts().get(Math.min(snapshot.parts[i], card.getParts().size() - 1)));
            quizCard.setState(snapshot.states[i]);
            quizCard.setResult(snapshot.results[i]);
            cards.add(quizCard);
        }
        index = Math.min(snapshot.index, cards.size() - 1);
    }

    /** The same questions again, unanswered, in a new order. */
    public FlashCardQuiz(FlashCardQuiz quiz) {
        for (FlashCard card : quiz.cards) {
            cards.add(new FlashCard(card.getFlashcard(), card.getStats()));
        }
        Collections.shuffle(cards);
    }

    public List<FlashCard> getCards() {
        return cards;
    }

    public boolean hasNext() {
        return index + 1 < cards.size();
    }

    public FlashCard next() {
        return cards.get(++index);
    }

    public FlashCard getCurrentCard() {
        index = Math.max(index, 0);
        return cards.get(index);
    }

    /** Drops the question; the one after it comes next. */
    public void remove(FlashCard card) {
        int position = cards.indexOf(card);
        if (position >= 0) {
            cards.remove(position);
            if (position <= index) {
                index--;
            }
        }
    }

    /** The result page: right answers of all questions, then each word marked right or wrong. */
    public String getResultHtml() {
        int right = 0;
        StringBuilder words = new StringBuilder();
        for (FlashCard card : cards) {
            if (card.isCorrect()) {
                right++;
            }
            words.append("<p>").append(card.isCorrect() ? "&#10004; " : "&#10008; ")
                    .append(TextUtils.htmlEncode(card.getStats().getFront())).append("</p>");
        }
        return "<html><body><h2 align=\"center\">" + String.format("%d out of %d", right, cards.size())
                + "</h2>" + words + "</body></html>";
    }

    public QuizSnapshot getSnapshot() {
        FlashCard.CardState[] states = new FlashCard.CardState[cards.size()];
        boolean[] results = new boolean[cards.size()];
        int[] parts = new int[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            FlashCard card = cards.get(i);
            states[i] = card.getState();
            results[i] = card.isCorrect();
            parts[i] = Math.max(0, card.getFlashcard().getParts().indexOf(card.getStats()));
        }
        return new QuizSnapshot(index, states, results, parts);
    }
}
