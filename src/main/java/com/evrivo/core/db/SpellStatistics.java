/*
 * Keeps per-word spelling game results in a statistics table of the per-product database that
 * HistoryDatabase opens: correct and wrong counts, a percent score and a selected flag. An
 * instance must be opened with open(), which stores a writable database in a field, before any
 * query or write, and closed afterwards. Writes read the existing row for a language and word,
 * compute new values and write the whole row back with replace-on-conflict. They then notify a
 * content URI that cursors from query() are registered on. Static helpers turn WordItems into
 * rows, choose the word form for spelling and rewrite Chinese rows once per product.
 */
package com.evrivo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.container.spell_game.WordStat;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SpellStatistics {
	/**
	 * Opens the per-product database file; its onCreate and onUpgrade create and migrate the
	 * statistics table.
	 */
	private final HistoryDatabase helper;
	/**
	 * Reported by isOpen(); set by a successful open() and cleared by close().
	 */
	private boolean open;
	/**
	 * Null until open() succeeds; every query and write method uses it directly.
	 */
	private SQLiteDatabase database;
	private final Context context;
	private final Uri notifyUri;
	/**
	 * Chooses the ORDER BY used by query(); null means no ordering.
	 */
	public static enum SortOrder {
		ALPHABET, SCORE, ID
	}
	/**
	 * Builds a row from an item, using the trimmed brand-specific word text and the code of the
	 * pair's first language.
	 */
	private static ContentValues toValues(final WordItem wordItem, final int correct, final int wrong, final boolean selected) {
		final String word = wordFromItem(wordItem);
		
		return buildValues(word, wordItem.getLangPair().getFirst().getCode(), wordItem.getWordId(), correct, wrong, selected);
	}
	private static String wordFromItem(WordItem wordItem) {
		return 
            	BrandSpecs.getInstance().getWordText(wordItem).trim();
	}
	/**
	 * Maps the current cursor row to a WordStat; selected is true for any positive stored value.
	 */
	public static WordStat fromCursor(final Cursor cursor) {
		return new WordStat(cursor.getInt(cursor.getColumnIndex(CommonColumns.WORD_ID)), 
				cursor.getString(cursor.getColumnIndex(CommonColumns.WORD)), 
						cursor.getInt(cursor.getColumnIndex(CommonColumns.CORRECT)),
						cursor.getInt(cursor.getColumnIndex(CommonColumns.INCORRECT)), cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED)) > 0);
	}
	/**
	 * The score is the integer percentage correct: 3 correct and 1 wrong give 300/4 = 75, and 2 of
	 * 3 give 66 because division truncates. When selected is false the column is left out of the
	 * values.
	 */
	private static ContentValues buildValues(final String word, final String language, final int wordId, final int correct, final int wrong, final boolean selected) {
		final ContentValues values = new ContentValues();
		values.put(CommonColumns.LANGUAGE, language);
		values.put(CommonColumns.WORD, word);
		values.put(CommonColumns.WORD_ID, wordId);
		values.put(CommonColumns.CORRECT, correct);
		values.put(CommonColumns.INCORRECT, wrong);
		if (selected)
			values.put(CommonColumns.SELECTED, 1);
		// empty records: zero score
		values.put(CommonColumns.SCORE, correct + wrong == 0 ? 0
				: (correct * 100 / (correct + wrong)));
		return values;
	}
	/**
	 * In this class the name serves only as a preferences key marking that the Chinese rewrite ran
	 * for the current product; for example, product 42 gives spell_ch42.
	 */
	public static String statsTableName() {
		return "spell_ch" + LaunchApplication.getCurrentProduct().id;
	}
	/**
	 * Called by HistoryDatabase.onUpgrade for old versions 5 to 8; an exception here fails that
	 * upgrade.
	 */
	public static void addSelectedColumn(SQLiteDatabase db) {
		String query = "ALTER TABLE '" + TABLE_NAME + "' ADD COLUMN 'selected' INTEGER DEFAULT 0";
		db.execSQL(query);
	}
	/**
	 * Runs the Chinese rewrite at most once per product. It needs spelling enabled, Chinese on
	 * either side of the product's language pair, and no preferences key named by
	 * statsTableName(); the key is written after the rewrite.
	 */
	public static void migrateIfNeeded(final Context context, final DictionaryManager dictManager) {
		final Product2 product = BrandSpecs.getInstance().getCurrentProduct();
		if (BrandSpecs.getInstance().isSpellingEnabled()) {
			if ((product.fromLang.equals(LanguageSettings.Chinese.isoCode) || product.toLang.equals(LanguageSettings.Chinese.isoCode)) &&
					!PrefsFile.Spelling.getPreferences().contains(statsTableName())) {
				final SpellStatistics spellStatistics = new SpellStatistics(context).open();
				spellStatistics.rewriteChinese(dictManager.getMainDictionary());
				spellStatistics.close();
				PrefsFile.Spelling.getPreferences().edit()
				  							.putString(statsTableName(), 
				  							/* value is irrelevant in general; it's being checked for nullity only */ 
				  										"UPDATED")
				  							.apply();
			}
		}
	}
	/**
	 * Collects the Chinese rows whose word gets a null header for index 1 and looks each word up
	 * in the dictionary. It then rewrites the row with the found item's word, keeping the counts.
	 * The cursor is read to the end and closed before any update.
	 */
	private void rewriteChinese(final Dictionary dictionary) {
		final LinkedList<Pair<WordStat, WordItem>> statsToDelete = new LinkedList<Pair<WordStat,WordItem>>();
		final Cursor allChinese = database.query(TABLE_NAME, null, 
	              CommonColumns.LANGUAGE + "=" + DatabaseUtils.sqlEscapeString(LanguageSettings.Chinese.isoCode), null, null, null, null);
		try {
			while (allChinese.moveToNext()) {
				final WordStat wordStat = fromCursor(allChinese);
				if (BrandSpecs.getInstance().getHeaderForIndex(1, wordStat.word) == null) {
					statsToDelete.add(new Pair<WordStat, WordItem>(wordStat, GameCompatibility.findWord(dictionary, wordStat.word, LanguageSettings.Chinese.isoCode)));
				}
			}
			Utils.closeQuietly(allChinese);
			for (Pair<WordStat, WordItem> pair : statsToDelete) {
				// rewrite the record with the word found in the dictionary
				final ContentValues saved = toValues(
						pair.second, pair.first.correct, pair.first.incorrect, false);
				// Rows are matched by the old word in any language. selected is passed as false,
				// so that column is left out of the update and keeps its value. CONFLICT_REPLACE
				// lets the new word displace a row that already holds it.
				database.updateWithOnConflict(TABLE_NAME, 
						saved, CommonColumns.WORD + "=" + DatabaseUtils.sqlEscapeString(pair.first.word), null, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} finally {
			Utils.closeQuietly(allChinese);
		}
	}
	/**
	 * Returns the item to use in the spelling game, or null when spelling is disabled. For Chinese
	 * items the word pair is ordered by alphabet type and looked up by index in the dictionary;
	 * when no index is found, the manager resolves the item instead. Outside Chinese, Korean and
	 * Japanese, the word is normalised against the current dictionary.
	 */
	public static WordItem getSpellWord(final WordItem current, final DictionaryManager2 dictionaryManager) {
		if (!BrandSpecs.getInstance().isSpellingEnabled()) {
			return null;
		}
		WordItem result = current;
		String language = current.getLangPair().getFirst().isoCode;
		if(language.equals(LanguageSettings.Chinese.isoCode)) {
			final Dictionary dictionary = GameCompatibility.getDictionary(language);
			final int preservePinyin 
				= dictionary.getAlphabetType(current.getListIndex()) == JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph ?
					0 : 1;
			// Hieroglyph items list the word before the alternate word; other items list the
			// alternate word first.
			final List<String> valuesList = preservePinyin == 0 ? Arrays.asList(current.getWord(), current.getAltWord()) : Arrays.asList(current.getAltWord(), current.getWord());
			int dictWord = GameCompatibility.findWordIndex(dictionary, valuesList, true);
			if (dictWord < 0) {
				result = dictionaryManager.resolveItem(dictionaryManager.lookupItem(current));
			} else {
				result = dictionary.lookupWordItem(null, dictWord, false, false);	
			}
				
		}
		// setWord below is applied to the object returned by copy().
		result = result.copy();
		if(!Arrays.asList(LanguageSettings.Chinese.isoCode, LanguageSettings.Korean.isoCode, LanguageSettings.Japanese.isoCode).contains(language)){
            result.setWord(
                    GameCompatibility.normalize(result, dictionaryManager.getCurrentDictionary()));
        }
		return result;
	}

	/**
	 * True when a row exists for the item's language code and trimmed word text; any exception
	 * during the query also gives false.
	 */
	public boolean hasWord(final WordItem wordItem) {
		final String whereClause = 
				CommonColumns.LANGUAGE + "=" + DatabaseUtils.sqlEscapeString(wordItem.getLangPair().getFirst().getCode())
				+ " AND "
				+ CommonColumns.WORD + "=" + DatabaseUtils.sqlEscapeString(wordFromItem(wordItem));
		Cursor cursor = null;
		try {
			cursor = query(whereClause, SortOrder.ALPHABET);
			return cursor.moveToFirst();
		} catch (Exception e) {
			// a failed query counts as "no"
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
	
	public SpellStatistics(final Context context) {
		super();
		final Product2 product = BrandSpecs.getInstance().getCurrentProduct();
		this.context = context;
		notifyUri = Uri.parse("content://" + this.context.getPackageName() + "/spell_statistics/" + product.id);
		helper = new HistoryDatabase(this.context, product);
	}

	/**
	 * Queries all columns with a raw WHERE clause, where null selects every row. ALPHABET sorts by
	 * word without case, SCORE from the lowest score up, and ID by word id. The caller must close
	 * the returned cursor.
	 */
	public Cursor query(final String clause, final SortOrder order) {
		String orderBy = null;
		if (order != null) {
			switch (order) {
			case ALPHABET:
				orderBy = CommonColumns.WORD + " COLLATE NOCASE" + " ASC";
				break;
			case SCORE:
				orderBy = CommonColumns.SCORE + " ASC";
				break;
			case ID:
				orderBy = CommonColumns.WORD_ID + " ASC";
				break;
			default:
				break;
			}
		}
		final Cursor cursor = database.query(TABLE_NAME, null, clause, null, null, null, orderBy);
		// Lets observers of this cursor refresh after notifyChanged().
		cursor.setNotificationUri(context.getContentResolver(), notifyUri);
		return cursor;
	}
	/**
	 * Returns one language's rows in word id order, optionally only those with selected above 0;
	 * the list is empty when none match.
	 */
	public ArrayList<WordStat> listByLanguage(final String language, boolean selectedOnly) {
		final Cursor cursor = query(languageWhereClause(language, selectedOnly), SortOrder.ID);
		final ArrayList<WordStat> words = new ArrayList<WordStat>();
		try {
			if (!cursor.moveToFirst())
				return words;
			
			do {
				words.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		return words;
	}
	/**
	 * Receives each record of a walk over an id range.
	 */
	public interface RowVisitor {
		void visit(final WordStat candidate);
	}

	/**
	 * Walks the records in the id range and passes each of them to the visitor.
	 */
	public void forEachInRange(final RowVisitor visitor, final int startId, final int endId) {
		final Cursor cursor = query(idRangeClause(startId, endId), SortOrder.ID);
		try {
			if (!cursor.moveToFirst())
				return;
			
			do {
				visitor.visit(fromCursor(cursor));
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
	}
	/**
	 * A negative bound means no bound: (5, 9) gives id>=5 AND id<=9, (5, -1) gives id>=5, and (-1,
	 * -1) gives null, which selects every row.
	 */
	private String idRangeClause(final int idFrom, final int idTo) {
		if (idFrom > -1 && idTo > -1) {
			return CommonColumns.WORD_ID + ">=" + idFrom + " AND " + 
					CommonColumns.WORD_ID + "<=" + idTo; 
		} else if (idFrom > -1) {
			return CommonColumns.WORD_ID + ">=" + idFrom;
		} else if (idTo > -1) {
			return CommonColumns.WORD_ID + "<=" + idTo;
		} else {
			return null;
		}
		
	}
	private String languageWhereClause(final String language, 
			boolean selectedOnly) {
		
		// Example: ("en", true) gives language='en' AND selected>0.
		return CommonColumns.LANGUAGE + "=" + 
				DatabaseUtils.sqlEscapeString(language) + (selectedOnly ? " AND " + 
						CommonColumns.SELECTED + ">0" : "");
	}
	private String whereClause(final String word, final String language) {
		return CommonColumns.LANGUAGE + "=" + DatabaseUtils.sqlEscapeString(language) + " AND " + CommonColumns.WORD + "=" + DatabaseUtils.sqlEscapeString(word);
	}

	public void deleteLanguage(final String language) {
		database.delete(TABLE_NAME, languageWhereClause(language, false), null);
	}

	public void deleteWord(final String word, final String language) {
		database.delete(TABLE_NAME, languageWhereClause(language, false) + " AND " + CommonColumns.WORD + " = " + DatabaseUtils.sqlEscapeString(word), null);
	}
	/**
	 * Writes a new row for a first result. A correct answer counts one correct and a wrong one
	 * counts one wrong, but selected=true leaves both counts at 0. needsSelecting sets the
	 * selected column.
	 */
	private boolean insertRecord(final String word, final String language, final boolean correct, final int wordId, boolean selected, final boolean needsSelecting) {
		final boolean result = database.insertWithOnConflict(TABLE_NAME, null, 
				buildValues(word, language, wordId, correct ? (selected ? 0 : 1) : 0, 
						correct ? 0 : (selected ? 0 : 1), needsSelecting), SQLiteDatabase.CONFLICT_REPLACE) != -1;
		notifyChanged();
		return result;
	}
	/**
	 * Writes each stat as a whole row, replacing any row with the same language and word; no
	 * change notification is sent.
	 */
	public void insertAll(final ArrayList<WordStat> wordStats, final String language) {
		for (WordStat wordStat : wordStats) {
			final ContentValues values = buildValues(wordStat.word, language, wordStat.wordId, wordStat.correct, wordStat.incorrect, wordStat.selected);
			if (database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
			}
		}
	}
	private void setOpen(final boolean open) {
		this.open = open;
	}
	public boolean isOpen() {
		return open;
	}

	/**
	 * Flips the selected flag of an existing row: a stored 1 becomes unselected and anything else
	 * becomes selected, while the counts are written back unchanged. Returns the new flag. When
	 * unselecting, the column is left out, so the replacing row gets the column's default.
	 */
	public boolean recordWord(final String word, final String language, final int wordId) {
		Cursor cursor = null;
		boolean selected = true;
		final String wordSelection = whereClause(word, language);
		try {
			cursor = query(wordSelection, SortOrder.ALPHABET);
			cursor.moveToFirst();
			final int correct = cursor.getInt(cursor.getColumnIndex(CommonColumns.CORRECT));
			final int incorrect = cursor.getInt(cursor.getColumnIndex(CommonColumns.INCORRECT));
			selected = cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED)) == 1 ? false : true;
			cursor.close();
			final ContentValues values = buildValues(word, language, wordId, correct, incorrect, selected);
			database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			notifyChanged();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return selected;
	}
	public void save(final WordItem clickedWord) {
		saveItem(clickedWord);
	}

	public boolean saveItem(final WordItem clickedWord) {
		return recordWord(wordFromItem(clickedWord), clickedWord.getLangPair().getFirst().getCode(), clickedWord.getWordId());
	}

	/**
	 * Uses the same count rule as insertRecord, but builds the row from the item and stores the
	 * selected flag as given.
	 */
	private boolean insertItem(final WordItem item, final boolean correct, final boolean selected) {
		final boolean result = database.insertWithOnConflict(TABLE_NAME, null, 
				toValues(item,
						correct ? (selected ? 0 : 1) : 0,
						correct ? 0 : (selected ? 0 : 1), selected), SQLiteDatabase.CONFLICT_REPLACE) != -1;
		notifyChanged();
		return result;
	}
	/**
	 * True when the language has no rows or when no row's selected is 0; the check stops at the
	 * first 0.
	 */
	public boolean allSelected(String language) {
		final String languageClause = languageWhereClause(language, false);
		Cursor cursor = null;
		try {
			cursor = query(languageClause, SortOrder.ALPHABET);
			if (!cursor.moveToFirst())
				return true;
			
			do {
				if (cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED)) == 0) {
					return false;
				}
			} while (cursor.moveToNext());
			cursor.close();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return true;
	}

	/**
	 * Reads the selected flag of one row and expects that row to exist.
	 */
	public boolean isSelected(String word, String language) {
		final String wordSelection = whereClause(word, language);
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = query(wordSelection, SortOrder.ALPHABET);
			cursor.moveToFirst();
			result = cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED)) == 1 ? true : false;
			cursor.close();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	/**
	 * Same lookup keyed by the item; any exception, including one from an empty cursor, leaves the
	 * result false.
	 */
	public boolean isItemSelected(WordItem item) {
		final String wordSelection = 
				CommonColumns.LANGUAGE + "=" + DatabaseUtils.sqlEscapeString(item.getLangPair().getFirst().getCode())
				+ " AND "
				+ CommonColumns.WORD + "=" + DatabaseUtils.sqlEscapeString(wordFromItem(item));
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = query(wordSelection, SortOrder.ALPHABET);
			cursor.moveToFirst();
			result = cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED)) == 1 ? true : false;
			cursor.close();
			} catch (Exception e) {
				if (cursor != null)
					cursor.close();
			}
		return result;
	}
	public boolean updateItem(final WordItem item, final boolean correct) {
		return updateItem(item, correct, false);
	}
	/**
	 * Adds one to the correct or the wrong count depending on the answer, but selected=true leaves
	 * both counts unchanged; the stored flag is kept. For example, 2 correct and 1 wrong plus a
	 * correct answer give 3 and 1, score 75. Without a row, insertItem writes a new one.
	 */
	public boolean updateItem(final WordItem item, final boolean correct, final boolean selected) {
		final String word = wordFromItem(item);
		final String whereClause = 
				CommonColumns.LANGUAGE + "=" + DatabaseUtils.sqlEscapeString(item.getLangPair().getFirst().getCode())
				+ " AND "
				+ CommonColumns.WORD + "=" + DatabaseUtils.sqlEscapeString(word);
		Cursor cursor = null;
		try {
			cursor = query(whereClause, SortOrder.ALPHABET);
			if (!cursor.moveToFirst())
				return insertItem(item, correct, selected);
			final int oldCorrect = cursor.getInt(cursor.getColumnIndex(CommonColumns.CORRECT));
			final int oldIncorrect = cursor.getInt(cursor.getColumnIndex(CommonColumns.INCORRECT));
			final int selectedInt = cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED));
			cursor.close();
			final ContentValues insert = toValues(item, 
					correct ? oldCorrect + (selected ? 0 : 1) : oldCorrect,
						!correct ? oldIncorrect + (selected ? 0 : 1) : oldIncorrect, selectedInt == 1);
			// _id is not supplied, so the replacing row gets a newly assigned id; the result is
			// true for any positive row id.
			final boolean result = database.insertWithOnConflict(TABLE_NAME, null, 
					insert, SQLiteDatabase.CONFLICT_REPLACE) > 0;
			notifyChanged();
			return result;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	/**
	 * Same update as updateItem for plain strings, always adding one: 4 correct and 1 wrong plus a
	 * wrong answer give 4 and 2, score 66.
	 */
	public boolean recordResult(final String word, final boolean correct, final String language, final int wordId) {
		final String whereClause = whereClause(word, language);
		Cursor cursor = null;
		try {
			cursor = query(whereClause, SortOrder.ALPHABET);
			if (!cursor.moveToFirst())
				return insertRecord(word, language, correct, wordId, false, false);
			final int correctSaved = cursor.getInt(cursor.getColumnIndex(CommonColumns.CORRECT));
			final int wrongSaved = cursor.getInt(cursor.getColumnIndex(CommonColumns.INCORRECT));
			final int selectedSaved = cursor.getInt(cursor.getColumnIndex(CommonColumns.SELECTED));
			cursor.close();
			final ContentValues values = buildValues(word, language, 
					wordId,
					correct ? correctSaved + 1 : correctSaved,
							!correct ? wrongSaved + 1 : wrongSaved, selectedSaved == 1);
			final boolean result = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
			notifyChanged();
			return result;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	private void notifyChanged() {
		context.getContentResolver().notifyChange(notifyUri, null);
	}
	/**
	 * One fixed table name inside each product's own database file, unlike the statsTableName()
	 * key.
	 */
	private static final String TABLE_NAME = "spell_statistics";
	/**
	 * IF NOT EXISTS lets onCreate call this on a file that already holds the table.
	 * UNIQUE(language, word) ON CONFLICT REPLACE is what makes every insert here an upsert keyed
	 * by language and word.
	 */
	public static void createTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
				CommonColumns._ID + " INTEGER PRIMARY KEY, " + 
				CommonColumns.LANGUAGE + " TEXT, " + 
				CommonColumns.WORD + " TEXT, " + 
				CommonColumns.WORD_ID + " INTEGER, " +
				CommonColumns.CORRECT + " INTEGER, " + 
				CommonColumns.INCORRECT + " INTEGER, " + 
				CommonColumns.SCORE + " INTEGER, " +
				CommonColumns.SELECTED + " INTEGER, " +
				"UNIQUE (" + CommonColumns.LANGUAGE + ", " + CommonColumns.WORD + ") " +
				"ON CONFLICT REPLACE);");
	}
	
	/**
	 * WORD_ID maps to the column named id, which is separate from the _id primary key.
	 */
	private static interface CommonColumns extends BaseColumns {
		public static final String LANGUAGE = "language";
		public static final String WORD = "word";
		public static final String CORRECT = "countcorrect";
		public static final String WORD_ID = "id";
		public static final String INCORRECT = "countwrong";
		public static final String SCORE = "score";
		public static final String SELECTED = "selected";
	}
	/**
	 * Counts a language's rows with a bound parameter; a null or empty language returns 0 without
	 * a query.
	 */
	public int countLanguage(String language) {
		int result = 0;
		if (!TextUtils.isEmpty(language)) {
			final String selectCountRawQuery = String.format(
					"SELECT COUNT(*) FROM %s WHERE %s=?;", 
					
					TABLE_NAME, CommonColumns.LANGUAGE);
			final Cursor cursor = database.rawQuery(selectCountRawQuery, new String[] {language});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
		}
		return result;
	}
	/**
	 * Counts only rows whose selected is exactly 1.
	 */
	public int countSelected(String language) {
		int result = 0;
		if (!TextUtils.isEmpty(language)) {
			final String selectCountRawQuery = String.format(
					"SELECT COUNT(*) FROM %s WHERE %s=? AND selected=1;", 
					TABLE_NAME, CommonColumns.LANGUAGE);
			final Cursor cursor = database.rawQuery(selectCountRawQuery, new String[] {language});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
		}
		return result;
	}
	/**
	 * Closes any earlier connection, then asks the helper for a writable database, which runs
	 * onCreate or onUpgrade if needed. Returns null instead of this when SQLite throws, so callers
	 * must check the result.
	 */
	public SpellStatistics open() {
		try {
			if (database != null) {
				close();
			}
			database = helper.getWritableDatabase();
			setOpen(true);
		} catch (SQLiteException e) {
			return null;
		}
		return this;
	}
	/**
	 * Any exception from closing is printed and swallowed, leaving the open flag unchanged.
	 */
	public void close() {
		try {
			database.close();
			setOpen(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
