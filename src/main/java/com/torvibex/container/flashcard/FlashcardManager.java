package com.torvibex.container.flashcard;

import android.os.Handler;
import android.os.Looper;

import com.torvibex.container.flashcard.quiz.FlashCard;

import java.util.List;

/**
 * Renders the pages of a quiz's cards ahead, one card per main-loop turn, so that a card's sides
 * are ready when it is shown; release() drops what is not rendered yet.
 */
public class FlashcardManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static FlashcardManager create() {
        return new FlashcardManager();
    }

    public void preload(List<FlashCard> cards) {
        for (final FlashCard card : cards) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    card.prepare();
                }
            });
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
