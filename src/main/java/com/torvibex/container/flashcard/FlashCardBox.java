package com.torvibex.container.flashcard;

import android.util.Log;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.FileUtils;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The flashcards of a product, kept as JSON in the app's files ("flashcards_" + product id).
 * Cards removed from an article stay inactive, so their statistics survive; every save tells open
 * screens through FlashCardNotifier.ACTION_BOX_CHANGED.
 */
public class FlashCardBox {
    /** The box while no product base is open: it holds nothing and saves nothing. */
    public static final FlashCardBox EMPTY = new FlashCardBox(null, null);

    /** A card being composed from an article's parts, until the adding screen stores it. */
    public Flashcard pendingCard;

    private final Product2 product;
    private final Dictionary dictionary;
    private final List<Flashcard> cards = new ArrayList<Flashcard>();

    public FlashCardBox(Product2 product, Dictionary flashcardDictionary) {
        this.product = product;
        this.dictionary = flashcardDictionary;
        if (product != null && getFile().exists()) {
            try {
                JSONArray json = new JSONArray(FileUtils.readTextFile(getFile()));
                for (int i = 0; i < json.length(); i++) {
                    cards.add(Flashcard.fromJson(json.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("flashcards", "cannot read " + getFile(), e);
            }
        }
    }

    private File getFile() {
        return new File(LaunchApplication.getInstance().getFilesDir(), "flashcards_" + product.id + ".json");
    }

    /** The cards in the box (active ones). */
    public Set<Flashcard> getCards() {
        Set<Flashcard> result = new LinkedHashSet<Flashcard>();
        for (Flashcard card : cards) {
            if (card.isActive()) {
                result.add(card);
            }
        }
        return result;
    }

    public int getSelectedCount() {
        return getFlashcards().size();
    }

    /** The cards selected for a test. */
    public List<Flashcard> getFlashcards() {
        List<Flashcard> result = new ArrayList<Flashcard>();
        for (Flashcard card : getCards()) {
            if (card.isSelected()) {
                result.add(card);
            }
        }
        return result;
    }

    public boolean hasEnabledCards() {
        return !getFlashcards().isEmpty();
    }

    /** Compares headwords as the flashcard dictionary sorts them. */
    public Dictionary getWordComparator() {
        return dictionary;
    }

    /** The cards with the ids, in the order of the ids. */
    public List<Flashcard> findFlashcards(long[] ids) {
        List<Flashcard> result = new ArrayList<Flashcard>();
        for (long id : ids) {
            for (Flashcard card : cards) {
                if (card.getId() == id) {
                    result.add(card);
                }
            }
        }
        return result;
    }

    /** The card (active or not) of the item's entry with the type; null if there is none. */
    public Flashcard findCard(WordItem item, Flashcard.CardType type) {
        WordRef ref = WordRef.fromWordItem(item);
        for (Flashcard card : cards) {
            if (card.matches(ref, type)) {
                return card;
            }
        }
        return null;
    }

    public boolean contains(WordItem item, Flashcard.CardType type) {
        return findCard(item, type) != null;
    }

    public Flashcard get(WordItem item, Flashcard.CardType type) {
        return findCard(item, type);
    }

    /** Adds the card with the next free id (the EMPTY box takes none). */
    public void addCard(Flashcard card) {
        if (product == null) {
            return;
        }
        long id = 0;
        for (Flashcard other : cards) {
            id = Math.max(id, other.getId());
        }
        card.setId(id + 1);
        cards.add(card);
    }

    public void deleteCard(long id) {
        cards.removeAll(findFlashcards(new long[]{id}));
    }

    public void remove(long id) {
        deleteCard(id);
    }

    public void deleteCards(long[] ids) {
        for (long id : ids) {
            deleteCard(id);
        }
    }

    public void save() {
        if (product == null) {
            return;
        }
        try {
            JSONArray json = new JSONArray();
            for (Flashcard card : cards) {
                json.put(card.toJson());
            }
            FileUtils.FileWriter.writeBytes(json.toString().getBytes(Charset.forName("UTF-8")), getFile());
        } catch (JSONException e) {
            Log.e("flashcards", "cannot write " + getFile(), e);
        }
        FlashCardNotifier.notifyBoxChanged(LaunchApplication.getInstance());
    }
}
