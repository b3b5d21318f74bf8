package com.torvibex.container.flashcard.model;

import com.evrivo.core.WordItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Points from a card to its dictionary entry: the base, the word list holding the entry, the
 * entry's global index and link id (its unsorted index), and the headword.
 */
public class WordRef {
    public int dictionaryId;
    public int listIndex;
    public int wordIndex;
    public int listId;
    public int linkId;
    public String headword;

    public static WordRef fromWordItem(WordItem item) {
        WordRef ref = new WordRef();
        ref.dictionaryId = item.getDictId();
        ref.listIndex = item.getRealListIndex();
        ref.wordIndex = item.getGlobalIndex();
        ref.listId = item.getListId();
        ref.linkId = item.getSoundIndex();
        ref.headword = item.getWord();
        return ref;
    }

    /** The same entry: the same list and global index. */
    boolean sameEntry(WordRef other) {
        return other != null && listIndex == other.listIndex && wordIndex == other.wordIndex;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("dictionaryId", dictionaryId).put("listIndex", listIndex)
                .put("wordIndex", wordIndex).put("listId", listId).put("linkId", linkId)
                .put("headword", headword);
    }

    static WordRef fromJson(JSONObject json) throws JSONException {
        WordRef ref = new WordRef();
        ref.dictionaryId = json.getInt("dictionaryId");
        ref.listIndex = json.getInt("listIndex");
        ref.wordIndex = json.getInt("wordIndex");
        ref.listId = json.getInt("listId");
        ref.linkId = json.getInt("linkId");
        ref.headword = json.optString("headword", null);
        return ref;
    }
}
