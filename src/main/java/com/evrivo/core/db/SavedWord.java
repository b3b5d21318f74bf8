/*
 * Holds one saved word row. Text, details and row id go to the Entry base class. Language, list
 * id, id, raw engine bytes, path, time and int-keyed string extras stay here. The phonetic string
 * is stored as extra 2, and getDisplayWord chooses between extra 0 and the base text depending on
 * the language.
 */
package com.evrivo.core.db;

import android.util.SparseArray;

import com.evrivo.core.LanguageSettings;
import com.evrivo.wrappers.engine.JNIEngine;

public class SavedWord extends Entry {
  private final byte[] engine;
  private final Integer id;
  private int listId;
  private final String path;
  private final String time;
  /**
   * Extras by index; the constructor sets only index 2, so getExtra(0) stays null until
   * setExtra(0, ...) is called.
   */
  private final SparseArray<String> valuesByIndex;
  private String lang;

  /**
   * engine is stored as given; toString reads its length, so it needs a non-null array there.
   */
  public SavedWord(String text, String lang, String details, String path, long rowId, int listId, Integer id, byte[] engine, String phonetic, String time) {
    super(text, details, rowId);
    this.valuesByIndex = new SparseArray();
    this.lang = lang;
    this.path = path;
    this.listId = listId;
    this.id = id;
    this.engine = engine;
    setExtra(2, phonetic);
    this.time = time;
  }

  private String getExtra(int index) {
    return this.valuesByIndex.get(index);
  }

  private String getPath() {
    return this.path;
  }

  @Override
  public Entry.EntryType getType() {
    return Entry.EntryType.Word;
  }

  public void setListId(int listId) {
    this.listId = listId;
  }

  public void setExtra(int index, String value) {
    this.valuesByIndex.put(index, value);
  }

  public String getLang() {
    return this.lang;
  }

  public int getList() {
    return this.listId;
  }

  public Integer getId() {
    return this.id;
  }

  public byte[] getEngine() {
    return this.engine;
  }

  public String getTimeString() {
    return this.time;
  }

  public String getPhonetic() {
    return getExtra(2);
  }

  // Languages handled by the engine show the extra stored at index 0 instead of the plain text.
  public String getDisplayWord() {
    return JNIEngine.languages.contains(LanguageSettings.fromCode(this.lang)) ? getExtra(0) : getLanguage();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("{").append(" _id:").append(this.key).append(" id:").append(getId()).append(" list:").append(getList()).append(" word:").append(getLanguage()).append(" lang:").append(getLang()).append(" path:").append(getPath());
    builder.append(" engine:[");
    // Each engine byte prints as two hex digits, for example 10 becomes 0A; the closing "..." is
    // appended whatever the length.
    for (int i = 0; i < this.engine.length; ++i)
      builder.append(" ").append(String.format("%02X", Byte.valueOf(this.engine[i])));
    builder.append("...]");
    builder.append(" time:").append(getTime());
    return builder.toString();
  }
}
