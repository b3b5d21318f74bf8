package com.torvibex.container.flashcard.quiz;

import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.BaseBlockHandler;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.BlockHandler;

/**
 * One question of a flashcard quiz: a flashcard (for a card with parts, one of its parts, whose
 * statistics the answer updates). The front is the brand's card page, the back the article of the
 * entry; both are rendered once from the flashcard dictionary.
 */
public class FlashCard {

    public enum CardSide {
        FRONT,
        BACK
    }

    public enum CardState {
        WAIT_FOR_SHOW,
        SHOWING_FRONT_SIDE,
        SHOWING_BACK_SIDE,
        COMPLETE
    }

    private final Flashcard flashcard;
    private final Flashcard stats;
    private CardState state = CardState.WAIT_FOR_SHOW;
    private boolean correct;
    private String frontHtml;
    private String backHtml;

    FlashCard(Flashcard flashcard, Flashcard stats) {
        this.flashcard = flashcard;
        this.stats = stats;
    }

    public CardState getState() {
        return state;
    }

    public void setState(CardState state) {
        this.state = state;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setResult(boolean correct) {
        this.correct = correct;
    }

    /** The statistics the answer updates: the asked part, or the flashcard itself. */
    public Flashcard getStats() {
        return stats;
    }

    public Flashcard getFlashcard() {
        return flashcard;
    }

    /** Calls the listener with the front page; true as the listener has been called. */
    public boolean requestFrontSide(CardHtmlListener listener) {
        prepare();
        listener.onCardHtmlReady(frontHtml, CardSide.FRONT, this, false);
        return true;
    }

    public void requestBackSide(CardHtmlListener listener) {
        prepare();
        listener.onCardHtmlReady(backHtml, CardSide.BACK, this, false);
    }

    /** Back to unanswered. */
    public void reset() {
        state = CardState.WAIT_FOR_SHOW;
        correct = false;
    }

    /** Renders both sides unless already done. */
    public void prepare() {
        if (frontHtml != null) {
            return;
        }
        Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFlashcardDictionary();
        WordRef ref = stats.getWordRef();
        WordItem item = dictionary.getWordItemAt(ref.listIndex, ref.wordIndex);
        item.setAddToHistory(false);
        item.setShowButtons(false);
        item.setShowNavigation(false);
        BaseBlockHandler handler = new BaseBlockHandler(LaunchApplication.getInstance(), dictionary);
        handler.setWordItem(item);
        dictionary.getEngine().setDataCallback(handler);
        dictionary.selectList(ref.listIndex);
        dictionary.goToIndex(ref.wordIndex);
        dictionary.getEngine().setDataCallback(null);
        backHtml = handler.getHtml();
        frontHtml = BrandSpecs.getInstance().buildCardHtml(this, dictionary);
    }
}
