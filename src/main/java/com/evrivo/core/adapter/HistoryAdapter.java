/*
 * Shows saved entries straight from a cursor, one row per cursor position. The constructor links
 * three change paths. Cursor data-set changes are forwarded as adapter notifications, and content
 * changes trigger a requery. A dictionary change releases the cursor entirely, after which the
 * adapter reports no rows. toWordItem turns a stored entry into a WordItem and is shared with
 * FavoritesAdapter.
 */
package com.evrivo.core.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.db.Entry;
import com.evrivo.core.db.EntryFactory;
import com.evrivo.core.db.SavedWord;
import com.evrivo.core.DictionaryManager2.ProductType;

public class HistoryAdapter extends DictionaryAdapter implements Dictionary.ChangeListener {

  /**
   * Computed once at construction from the product type, the brand restriction and dictionary
   * readiness; later changes to these are not reflected.
   */
  public final Boolean enabled;

  final Cursor cursor;

  private final DataSetObserver dataSetObserver;

  private final ContentObserver contentObserver;

  public HistoryAdapter(ActionBarActivity activity, Dictionary dictionary, Cursor cursor) {
    super(activity, dictionary);
    dictionary.addListener(this);

    this.cursor = cursor;
    this.dataSetObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        notifyDataSetInvalidated();
      }
    };
    // The cursor must be non-null here, because observers are registered on it directly.
    this.cursor.registerDataSetObserver(dataSetObserver);
    // The Handler binds to the constructing thread's Looper, so onChange runs on that thread; self
    // notifications are delivered too.
    this.contentObserver = new ContentObserver(new Handler()) {
      @Override
      public boolean deliverSelfNotifications() {
        return true;
      }

      @Override
      public void onChange(boolean selfChange) {
        requeryCursor();
      }
    };
    this.cursor.registerContentObserver(contentObserver);

    enabled = ProductType.current().isDictionary() && !BrandSpecs.getInstance().isRestricted() && dictionary.isReady();
  }

  /**
   * A folder becomes a folder item with the entry's name. For a word, the dictionary first
   * switches to the saved list. If the brand reports the word available, the dictionary builds the
   * item; otherwise a bare item is made from the stored text, list and saved time.
   */
  static WordItem toWordItem(Entry entry, Dictionary dictionary) {
    WordItem wordItem;


    if (entry.getType() == Entry.EntryType.Folder) {
      wordItem = WordItem.createFolder(entry.getLanguage());
    } else {
      SavedWord savedWord = (SavedWord) entry;
      dictionary.selectList(savedWord.getList());
      if (BrandSpecs.getInstance().isSavedWordAvailable(dictionary, savedWord)) {
        wordItem = dictionary.getSavedWordItem(savedWord);
      } else {
        // a stored list key takes precedence over the stored list index
        int listId = savedWord.getLang() != null
                ? dictionary.getDictManager().getIndexForLanguage(com.evrivo.core.LanguageSettings.fromCode(savedWord.getLang()).isoCode)
                : savedWord.getList();
        // The derived list index is written back into the saved word, so later uses of that object
        // see it.
        if (savedWord.getLang() != null) {
          savedWord.setListId(listId);
        }
        
        wordItem = new WordItem();
        wordItem.setWord(savedWord.getLanguage());
        wordItem.setListId(listId);
        wordItem.setListInfo(dictionary.getListInfo(listId));
        wordItem.setSavedTime(savedWord.getTime());
      }
    }
    return wordItem;
  }

  @Override
  public WordItem getWordItem(int position) {
    WordItem item;
    // This moves the shared cursor, so reading a row changes the cursor's position. A closed
    // cursor gives null.
    if (!cursor.isClosed()) {
      cursor.moveToPosition(position);
      Entry e = EntryFactory.fromCursor(cursor);
      item = toWordItem(e, dictionary);
    } else {
      item = null;
    }
    return item;
  }

  @Override
  public WordItemListener getItemListener() {
    return null;
  }

  @Override
  public void bindView(int position, ItemViewHolder holder, WordItem wordItem) {
    BrandSpecs.getInstance().bindSearchItem(holder, wordItem, this);
  }

  /**
   * Afterwards the cursor is closed, so getCount reports 0 and getWordItem returns null.
   */
  @Override
  public void onDictionaryChanged() {
    releaseCursor();
    notifyDataSetChanged();
  }

  @Override
  public View createView() {
    return inflater.inflate(R.layout.list_item_history, null);
  }


  /**
   * Returns true only when a requery actually ran and succeeded; FavoritesAdapter rebuilds its
   * snapshot only on true.
   */
  boolean requeryCursor() {
    return cursor != null && !cursor.isClosed() && cursor.requery();
  }

  /**
   * Does nothing on a null or already closed cursor, so repeated calls are harmless. The
   * dictionary listener is removed only together with the close.
   */
  public void releaseCursor() {
    if (cursor != null && !cursor.isClosed()) {
      if (dataSetObserver != null) {
        cursor.unregisterDataSetObserver(dataSetObserver);
      }
      if (contentObserver != null) {
        cursor.unregisterContentObserver(contentObserver);
      }
      cursor.close();
      dictionary.removeListener(this);
    }
  }

  @Override
  public int getCount() {
    return !cursor.isClosed() ? cursor.getCount() : 0;
  }

  @Override
  public Object getItem(int position) {
    return getWordItem(position);
  }
}
