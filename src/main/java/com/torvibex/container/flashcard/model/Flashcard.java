package com.torvibex.container.flashcard.model;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.translation.block.FlashCardLinkBlock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A card of the flashcard box: the article's word on the front, its learning statistics, and
 * whether it takes part in tests. A card of type MANY_CARDS_FOR_ARTICLE holds one part (itself a
 * card with its own statistics) per front/back pair of the article; the quiz asks each part.
 */
public class Flashcard {

    public enum CardType {
        ONE_CARD_FOR_ARTICLE,
        MANY_CARDS_FOR_ARTICLE
    }

    /** Levels run from 0 (new or mostly wrong) to MAX_LEVEL (always right). */
    private static final int MAX_LEVEL = 3;

    private long id;
    private final CardType type;
    private final WordRef wordRef;
    private final String front;
    private final String back;
    private boolean permanent;
    private boolean active = true;
    private boolean selected = true;
    private boolean learned;
    private int shown;
    private int correct;
    private long lastShownTime;
    private final List<Flashcard> parts = new ArrayList<Flashcard>();

    private Flashcard(CardType type, WordRef wordRef, String front, String back) {
        this.type = type;
        this.wordRef = wordRef;
        this.front = front == null ? "" : front;
        this.back = back == null ? "" : back;
    }

    /** One card for the article of the item. */
    public static Flashcard fromItem(WordItem item) {
        return new Flashcard(CardType.ONE_CARD_FOR_ARTICLE, WordRef.fromWordItem(item), item.getWord(), "");
    }

    /**
     * A card of the item's article holding one part per card link of the article; a part's front
     * and back are the entries the link points to in the flashcard lists.
     */
    public static Flashcard fromItem(WordItem item, List<FlashCardLinkBlock> links) {
        Flashcard card = new Flashcard(CardType.MANY_CARDS_FOR_ARTICLE, WordRef.fromWordItem(item), item.getWord(), "");
        Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFlashcardDictionary();
        for (FlashCardLinkBlock link : links == null ? Collections.<FlashCardLinkBlock>emptyList() : links) {
            WordItem frontItem = dictionary.getWordItemAt(link.frontList, link.frontIndex);
            String backText = dictionary.getWordItemAt(link.backList, link.backIndex).getWord();
            card.parts.add(new Flashcard(CardType.MANY_CARDS_FOR_ARTICLE, WordRef.fromWordItem(frontItem), frontItem.getWord(), backText));
        }
        return card;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WordRef getWordRef() {
        return wordRef;
    }

    public CardType getType() {
        return type;
    }

    /** A permanent card stays in the box when it is deleted from a test. */
    public boolean isPermanent() {
        return permanent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    /** The sort key: the headword. */
    public String getWord() {
        return front;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The parts the quiz asks: the selected parts, or the card itself when it has none. */
    public List<Flashcard> getQuizParts() {
        if (parts.isEmpty()) {
            return Collections.singletonList(this);
        }
        List<Flashcard> result = new ArrayList<Flashcard>();
        for (Flashcard part : parts) {
            if (part.isSelected()) {
                result.add(part);
            }
        }
        return result;
    }

    /** The card's parts, or the card itself when it has none. */
    public List<Flashcard> getParts() {
        return parts.isEmpty() ? Collections.singletonList(this) : parts;
    }

    /** Adds the parts of another card of the same article that this card does not hold yet. */
    public void attach(Flashcard other) {
        for (Flashcard part : other.parts) {
            if (findPart(part.wordRef) == null) {
                parts.add(part);
            }
        }
        active = true;
    }

    private Flashcard findPart(WordRef ref) {
        for (Flashcard part : parts) {
            if (part.wordRef.sameEntry(ref)) {
                return part;
            }
        }
        return null;
    }

    /** Whether this card stands for the entry with the card type. */
    public boolean matches(WordRef ref, CardType cardType) {
        return type == cardType && wordRef.sameEntry(ref);
    }

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }

    public boolean isLearned() {
        if (parts.isEmpty()) {
            return learned;
        }
        for (Flashcard part : parts) {
            if (!part.isLearned()) {
                return false;
            }
        }
        return true;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    /** The share of right answers in MAX_LEVEL steps; a card with parts has its weakest part's. */
    public int getLevel() {
        if (!parts.isEmpty()) {
            int level = MAX_LEVEL;
            for (Flashcard part : parts) {
                level = Math.min(level, part.getLevel());
            }
            return level;
        }
        return shown == 0 ? 0 : correct * MAX_LEVEL / shown;
    }

    /** Right answers of all answers, e.g. "3/4". */
    public String getLevelText() {
        int right = correct;
        int all = shown;
        for (Flashcard part : parts) {
            right += part.correct;
            all += part.shown;
        }
        return right + "/" + all;
    }

    public void setLastShownTime(long time) {
        lastShownTime = time;
    }

    public void incrementShown() {
        shown++;
        updateLearned();
    }

    public void incrementCorrect() {
        correct++;
        updateLearned();
    }

    /** A card answered right at least MAX_LEVEL times and never wrong counts as learned. */
    private void updateLearned() {
        learned = correct >= MAX_LEVEL && correct == shown;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray partsJson = new JSONArray();
        for (Flashcard part : parts) {
            partsJson.put(part.toJson());
        }
        return new JSONObject().put("id", id).put("type", type.name()).put("ref", wordRef.toJson())
                .put("front", front).put("back", back).put("permanent", permanent).put("active", active)
                .put("selected", selected).put("learned", learned).put("shown", shown).put("correct", correct)
                .put("lastShown", lastShownTime).put("parts", partsJson);
    }

    public static Flashcard fromJson(JSONObject json) throws JSONException {
        Flashcard card = new Flashcard(CardType.valueOf(json.getString("type")), WordRef.fromJson(json.getJSONObject("ref")),
                json.getString("front"), json.getString("back"));
        card.id = json.getLong("id");
        card.permanent = json.getBoolean("permanent");
        card.active = json.getBoolean("active");
        card.selected = json.getBoolean("selected");
        card.learned = json.getBoolean("learned");
        card.shown = json.getInt("shown");
        card.correct = json.getInt("correct");
        card.lastShownTime = json.getLong("lastShown");
        JSONArray partsJson = json.getJSONArray("parts");
        for (int i = 0; i < partsJson.length(); i++) {
            card.parts.add(fromJson(partsJson.getJSONObject(i)));
        }
        return card;
    }
}
