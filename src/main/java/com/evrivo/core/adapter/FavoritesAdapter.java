/*
 * Shows saved favourites as a sorted in-memory snapshot of the cursor instead of reading the
 * cursor by position. reloadEntries reads every cursor row into an Entry and sorts the list with
 * ItemComparator: folders come first, then the chosen SortOrder applies. It runs at construction,
 * on a sort order change and after a successful requery. Static helpers reuse the same loading for
 * callers without an adapter: loadWordItems builds a folder's items, and findNeighbors finds the
 * saved words just before and after a given one.
 */
package com.evrivo.core.adapter;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.Entry;
import com.evrivo.core.db.EntryFactory;
import com.evrivo.core.db.SavedWord;
import com.evrivo.core.db.WordListStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesAdapter extends HistoryAdapter {

  /**
   * Null until the constructor's reload, then the sorted snapshot read by getWordItem, indexOfWord
   * and indexOfFolder.
   */
  private List<Entry> entries = null;

  private final Comparator<Entry> comparator;

  public FavoritesAdapter(ActionBarActivity activity, Dictionary dictionary, Cursor cursor, FavoritesActivity.SortOrder sortOrder) {
    super(activity, dictionary, cursor);
    this.comparator = new ItemComparator(dictionary, sortOrder);
    reloadEntries();
  }

  /**
   * Only word entries count as neighbours, because folders are filtered out first. Returns null
   * when the current word is not in the folder. Otherwise either side is null at the ends: for
   * words A, B, C with current A, the result is (null, B).
   */
  public static Pair<WordItem, WordItem> findNeighbors(Dictionary dictionary, WordListStore persist, List<String> folder, WordItem currentWordItem) {
    if (dictionary == null || persist == null || folder == null)
      throw new IllegalArgumentException("One of arguments is null: dictionary:" + dictionary + " persist:" + persist + " folder:" + folder + " currentWordItem" + currentWordItem);
    final List<Entry> entries = queryEntries(dictionary, persist, folder);
    final List<Entry> words = filterWords(entries);
    final Pair<SavedWord, SavedWord> nearbyWords = findAdjacent(words, currentWordItem);
    if (nearbyWords == null) {
      return null;
    }

    return new Pair<>(wordItemFor(dictionary, nearbyWords.first), wordItemFor(dictionary, nearbyWords.second));
  }

  /**
   * A match needs both the word id and the list id, so the same id in another list does not match.
   * The pair order is (previous, next).
   */
  private static <T extends SavedWord> Pair<T, T> findAdjacent(List<Entry> entries, WordItem currentWord) {
    int wordIdx = Integer.MIN_VALUE;
    Pair<T, T> result = null;
    for (int i = 0; i < entries.size(); i++) {
      T w = (T) entries.get(i);
      if (currentWord.getWordId() == w.getId() && currentWord.getListId() == w.getList()) {
        wordIdx = i;
        break;
      }
    }

    if (wordIdx >= 0) {
      T next = wordIdx + 1 < entries.size() ? (T) entries.get(wordIdx + 1) : null;
      T prev = wordIdx - 1 >= 0 ? (T) entries.get(wordIdx - 1) : null;
      result = new Pair<>(prev, next);
    }
    return result;
  }

  /**
   * Moves the dictionary to the word's list and position before the lookup, so the dictionary's
   * current list changes as a side effect. The saved time is copied onto the result.
   */
  private static WordItem wordItemFor(Dictionary dictionary, SavedWord word) {
    WordItem result = null;
    if (word != null) {
      dictionary.selectList(word.getList());
      int pos = dictionary.goToByGlobalIndex(word.getList(), word.getId());
      result = dictionary.lookupWordItem(word.getLanguage(), pos, false, false);
      result.setSavedTime(word.getTime());
    }
    return result;
  }

  /**
   * Static and synchronized, so all loads share one class-wide lock. A null or closed cursor gives
   * an immutable empty list; otherwise every row is read from the first one and the list is sorted
   * once.
   */
  private static synchronized List<Entry> loadEntries(Cursor cursor, Comparator<Entry> comparator) {
    List<Entry> entries;
    if (cursor == null) {
      entries = Collections.emptyList();
    } else if (cursor.isClosed()) {
      entries = Collections.emptyList();
    } else {

      int cnt = cursor.getCount();

      entries = new ArrayList<>(cnt);

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        final Entry e = EntryFactory.fromCursor(cursor);
        entries.add(e);
      }

      Collections.sort(entries, comparator);
    }
    return entries;
  }

  private static List<Entry> queryEntries(Dictionary dictionary, WordListStore persist, List<String> folder) {
    FavoritesActivity.SortOrder sortOrder = FavoritesActivity.loadSortOrder(LaunchApplication.getInstance());
    Cursor cursor = persist.queryFolder(folder);
    // The engine lock is held while the comparator calls into the dictionary. The cursor is closed
    // and the dictionary path is cleared before the result is returned.
    synchronized (dictionary.getEngine()) {
      Comparator<Entry> comparator = new ItemComparator(dictionary, sortOrder);
      List<Entry> entries = loadEntries(cursor, comparator);
      if (cursor != null) cursor.close();
      dictionary.clearPath();
      return entries;
    }
  }

  public synchronized static List<WordItem> loadWordItems(Dictionary dictionary, WordListStore persist, List<String> folder, FavoritesActivity.SortOrder sortOrder) {
    if (dictionary == null || persist == null || folder == null)
      throw new IllegalArgumentException("One of arguments is null: dictionary:" + dictionary + " persist:" + persist + " folder:" + folder);
    Cursor cursor = persist.queryFolder(folder);
    List<Entry> entries;
    synchronized (dictionary.getEngine()) {
      entries = loadEntries(cursor, new ItemComparator(dictionary, sortOrder));
      if (cursor != null) cursor.close();
    }
    // Conversion happens after the engine lock is released, and each word entry selects its list
    // on the dictionary.
    List<WordItem> items = new ArrayList<>(entries.size());
    for (Entry entry : entries) {
      items.add(toWordItem(entry, dictionary));
    }
    return items;
  }

  private static <T extends Entry> List<T> filterWords(List<T> entries) {
    List<T> words = new ArrayList<>();
    for (T e : entries) {
      if (e.getType() == SavedWord.EntryType.Word) {
        words.add(e);
      }
    }
    return words;
  }

  private void reloadEntries() {
    this.entries = loadEntries(cursor, comparator);
    notifyDataSetChanged();
  }

  /**
   * Linear search that converts every entry to a WordItem and compares the list id and word id.
   * Returns -1 when the cursor is closed or nothing matches.
   */
  public int indexOfWord(WordItem wordItem) {
    if (!cursor.isClosed()) {
      for (int i = 0; i < entries.size(); i++) {
        Entry entry = entries.get(i);
        WordItem item = HistoryAdapter.toWordItem(entry, dictionary);
        if (item.getListId() == wordItem.getListId() && item.getWordId() == wordItem.getWordId()) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns the first folder whose name sorts at or after folderName under the default Collator,
   * which is where that name belongs among the folders. Example: with folders Animals and Food,
   * the name Cats gives the index of Food. An empty name, a closed cursor or no such folder gives
   * -1.
   */
  public int indexOfFolder(String folderName) {
    if (!cursor.isClosed() && !TextUtils.isEmpty(folderName)) {
      Collator instance = Collator.getInstance();
      instance.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
      for (int i = 0; i < entries.size(); i++) {
        Entry e = entries.get(i);
        if (e.getType() == Entry.EntryType.Folder) {
          if (instance.compare(folderName, e.getLanguage()) <= 0) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  @Override
  public WordItem getWordItem(int i) {
    // An out-of-range or negative position, or a snapshot not yet loaded, gives null instead of an
    // exception.
    return entries != null && i >= 0 && entries.size() > i ? HistoryAdapter.toWordItem(entries.get(i), dictionary) : null;
  }

  /**
   * The same comparator instance is kept and only its order is changed. The snapshot is then
   * rebuilt and the list notified.
   */
  public void setSortOrder(FavoritesActivity.SortOrder sortOrder) {
    ((ItemComparator) comparator).sortOrder = sortOrder;
    reloadEntries();
  }

  @Override
  protected boolean requeryCursor() {
    // The snapshot is rebuilt only when the requery succeeded; a failed or skipped requery keeps
    // the old entries.
    boolean requeried = super.requeryCursor();
    if (requeried) {
      reloadEntries();
    }
    return requeried;
  }

  @Override
  public Object getItem(int position) {
    return getWordItem(position);
  }

  private static class ItemComparator implements Comparator {

    private final Dictionary dictionary;

    private FavoritesActivity.SortOrder sortOrder;

    ItemComparator(Dictionary dictionary, FavoritesActivity.SortOrder sortOrder) {
      this.dictionary = dictionary;
      this.sortOrder = sortOrder;
    }


    /**
     * Both entries must have the same type, which compareEntries ensures by handling mixed types
     * first. Words compare by phonetic text only when both have one, otherwise by display word, in
     * both cases through the dictionary's own word order. Folders compare by name, ignoring case.
     */
    private int compareByName(Entry lItem, Entry rItem) {
      if (lItem.getType() != rItem.getType())
        throw new IllegalStateException("Both items should be the same type");
      int result = 0;
      switch (lItem.getType()) {
        case Word:
          SavedWord word1 = (SavedWord) lItem;
          SavedWord word2 = (SavedWord) rItem;
          if (!TextUtils.isEmpty(word1.getPhonetic()) && !TextUtils.isEmpty(word2.getPhonetic())) {
            result = dictionary.compareWords(word1.getPhonetic(), word2.getPhonetic());
          } else {
            result = dictionary.compareWords(word1.getDisplayWord(), word2.getDisplayWord());
          }
          break;
        case Folder:
          result = lItem.getLanguage().compareToIgnoreCase(rItem.getLanguage());
          break;
        default:
          throw new IllegalStateException("Unsupported item type");
      }
      return result;
    }

    /**
     * Compares the second time against the first, so newer entries sort first. Times 100 and 200
     * give a positive result, and the entry with 200 comes first.
     */
    private int compareByDate(Entry lItem, Entry rItem) {
      if (lItem.getType() != rItem.getType())
        throw new IllegalStateException("Both items should be the same type");
      long time1 = lItem.getTime();
      long time2 = rItem.getTime();
      return Long.valueOf(time2).compareTo(time1);
    }

    public int compareEntries(Entry lhs, Entry rhs) {
      //Folders always at the beginning
      if (lhs.getType() != rhs.getType())
        return lhs.getType() == Entry.EntryType.Folder ? -1 : +1;

      int result = 0;
      // DATE_SORT_DESC uses compareByDate as it is, giving newest first, while DATE_SORT_ASC swaps
      // the arguments, giving oldest first. The alphabet cases swap the arguments for descending.
      switch (sortOrder) {
        case ALPHABET_SORT_ASC:
          result = compareByName(lhs, rhs);
          break;
        case ALPHABET_SORT_DESC:
          result = compareByName(rhs, lhs);
          break;
        case DATE_SORT_ASC:
          result = compareByDate(rhs, lhs);
          break;
        case DATE_SORT_DESC:
          result = compareByDate(lhs, rhs);
          break;
        default:
          throw new IllegalStateException("Unsupported order type");
      }
      return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
      return compareEntries((Entry) lhs, (Entry) rhs);
    }
  }
}
