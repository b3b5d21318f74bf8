/*
 * Stores words and nested folders in one table of a shared SQLite database, with each folder row
 * linked to its parent through parent_folder_id. Word rows are matched by folder_flag 0 and folder
 * rows by folder_flag 1. A folder is addressed by its path of names from the root, which
 * resolveFolderId turns into a row id one level at a time, optionally through an in-memory cache.
 * open() must be called before any query or write, because it takes the database and a handle from
 * the shared holder that close() gives back. Inserts run the trimOverflow hook, and inserts and
 * deletes broadcast cacheKey. Static helpers pack several strings into one URL-encoded value and
 * keep imported lists in sync with the main dictionary.
 */
package com.evrivo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordListStore {
    /**
     * Preference file in which refreshCache records what each imported list was last built from.
     */
    private static final PrefsFile listType = PrefsFile.HistoryFavorites;
    /**
     * Empty path meaning the root: resolveFolderId returns null for it, which the builders turn
     * into parent_folder_id IS NULL.
     */
    private static final List<String> rootPath = new ArrayList<>(0);

    /**
     * Shared per context and product; open() acquires from it and close() releases the handle that
     * acquire returned.
     */
    private final DatabaseHolder opener;
    private Integer dbHandle;
    /**
     * Null until open(); every query and write goes through it, including those in subclasses.
     */
    SQLiteDatabase database;

    final String tableName;
    final Context context;

    /**
     * Null unless enableFolderCache() was called; maps folder paths to row ids.
     */
    private FolderCache folderCache = null;
    public final String cacheKey;

    /**
     * Does not open the database; open() must follow before use.
     */
    public WordListStore(Context context, String tableName) {
        Product2 currentProduct = BrandSpecs.getInstance().getCurrentProduct();
        this.context = context;
        this.tableName = tableName;
        // Formed as package__table__productId; the same key tags every cursor this store returns
        // and is what invalidateCache broadcasts.
        this.cacheKey = context.getPackageName()+"__"+tableName+"__"+currentProduct.id;
        this.opener = DatabaseHolder.getInstance(context, currentProduct);
    }

    /**
     * Builds a full clause, WHERE included, for rawQuery. For example, name Verbs under folder 5
     * gives WHERE word='Verbs' AND folder_flag=1 AND parent_folder_id=5. A null parent uses IS
     * NULL, because = NULL never matches in SQL.
     */
    private String buildFolderWhere(String folderName, Integer parentFolderId){
        StringBuilder wh = new StringBuilder();
        String parentIdVal = "NULL";
        String parentOp = " IS ";
        if(parentFolderId != null){
            parentIdVal = parentFolderId.toString();
            parentOp = "=";
        }
        wh.append("WHERE ");
        wh.append("word").append('=').append(DatabaseUtils.sqlEscapeString(folderName));
        wh.append(" AND ");
        wh.append("folder_flag").append('=').append('1');
        wh.append(" AND ");
        wh.append("parent_folder_id").append(parentOp).append(parentIdVal);
        return wh.toString();
    }
    /**
     * Builds a condition without the WHERE keyword, for query, update and delete. A non-null item
     * matches word rows by text, by list id or first language, and by sort key, plus path when the
     * item has one. A non-null folder adds its parent test, and a null folder matches the word in
     * any folder. With both arguments null the result is empty, and an unknown folder throws
     * IllegalStateException.
     */
    private String buildItemWhere(WordItem item, List<String> folder){
        StringBuilder wh = new StringBuilder();
        if(item != null){
            String wordValue = DatabaseUtils.sqlEscapeString(BrandSpecs.getInstance().getWordText(item));
            String idValue = Integer.toString(item.getListId());
            String massLangValue = DatabaseUtils.sqlEscapeString(item.getLanguagePair().getFirst().getCode());
            String sortValue = item.getSortKey();
            if(sortValue != null) sortValue = DatabaseUtils.sqlEscapeString(sortValue);
            final char eq = '=';
            final String and = " AND ";
            final String or = " OR ";
            final String col = "word";
            wh.append(col).append(eq).append(wordValue);
            wh.append(and);
            wh.append('(');
            wh.append("list").append(eq).append(idValue);
            wh.append(or);
            wh.append("language").append(eq).append(massLangValue);
            wh.append(')');
            wh.append(and);
            wh.append("folder_flag").append(eq).append('0');
            wh.append(and);
            String sortSnippet;
            // A stored row without a sort key matches any item key, while an item without a key
            // matches only rows that have none.
            if(sortValue == null){
                sortValue = "";
                sortSnippet = "srt IS NULL";
            }else {
                sortSnippet = "((srt IS NULL) OR (srt IS NOT NULL AND srt=val))";
            }
            // The column name is substituted before the value, so a value that contains the
            // placeholder text is not rewritten.
            wh.append(sortSnippet.replace("srt", "sort_key").replace("val", sortValue));
            String path = item.getPathText();
            // The path is compared only when the item has one, so an item without a path also
            // matches rows stored with a path.
            if(!TextUtils.isEmpty(path)){
                String pathValue = DatabaseUtils.sqlEscapeString(path);
                wh.append(and);
                wh.append("path").append(eq).append(pathValue);
            }

        }
        if(folder != null){
            Integer parentId = resolveFolderId(folder);
            String parentIdVal = "NULL";
            String parentOp = " IS ";
            if(parentId != null){
                parentIdVal = parentId.toString();
                parentOp = "=";
            }
            // AND is needed only after item conditions; a folder alone yields just the parent
            // test, which queryFolderOrdered and deleteWord build on.
            if(item != null){
                wh.append(" AND ");
            }
            wh.append("parent_folder_id").append(parentOp).append(parentIdVal);
        }
        return wh.toString();
    }
    /**
     * Matches folder rows named word directly inside folder; at the root this gives word='Verbs'
     * AND folder_flag=1 AND parent_folder_id IS NULL.
     */
    private String buildWordWhere(String word, List<String> folder){
        StringBuilder wh = new StringBuilder();
        Integer parentId = resolveFolderId(folder);
        //basic query
        wh.append("word").append('=').append(DatabaseUtils.sqlEscapeString(word));
        //folder flag
        wh.append(" AND ").append("folder_flag").append('=').append('1');
        //parent folder
        String parentIdVal = "NULL";
        String parentOp = " IS ";
        if(parentId != null){
            parentIdVal = parentId.toString();
            parentOp = "=";
        }
        wh.append(" AND ");
        wh.append("parent_folder_id").append(parentOp).append(parentIdVal);
        return wh.toString();
    }

    /**
     * Reimports the list named key when the brand asks for it, when force is set, or when the
     * stored dictionary id, full/demo type or app version differs from the current one. On the
     * first call the stored values are null, so an import runs. The three values are saved only
     * after importWordList reports success, so a failed or thrown import is retried on the next
     * call. The dictionary's loaded lists are cleared only after a successful import.
     */
    static void refreshCache(Context context, DictionaryManager dm, String key, boolean force) {
        Product2 product = BrandSpecs.getInstance().getCurrentProduct();
        Dictionary dict = dm.getMainDictionary();
        //Obtain preferences 获取一些偏好
        String value = "ouf_"+key+"_"+product.id;//various parts will be appended to key //多种类型附加到key
        // The base key holds the dictionary id, the _s key holds the full/demo type and the _a key
        // holds the app version.
        String brandingType = value+"_s";
        String isPaid = value+"_a";
        String dictId = DictionaryUtils.unpackFourChars(dict.getDictId());
        String type = product.isPurchased() ? "full" : "demo";
        String version = LaunchApplication.getVersionName();
        SharedPreferences prefs = listType.getPreferences();
        boolean updated = false;
        boolean needToUpdate = BrandSpecs.getInstance().shouldUpdateTable(prefs, product, key)
                || force ||
                !dictId.equals(prefs.getString(value, null)) ||
                !type.equals(prefs.getString(brandingType, null)) ||
                !version.equals(prefs.getString(isPaid, null));
        if(needToUpdate) {
            try {
                updated = BrandSpecs.getInstance().importWordList(dict, context, key);
                if(updated) {
                    prefs.edit().putString(value, dictId)
                            .putString(brandingType, type)
                            .putString(isPaid, version)
                            .apply();
                }
            } finally {
                if(updated) {
                    dict.clearLoadedLists();

                }
            }
        }
    }
    /**
     * Returns the first decoded part, or value itself when decoding yields null; "a+b \n c" gives
     * "a b".
     */
    public static String decodeFirstPart(String value){
        String decodedPart = getDecodedPart(value, 0);
        if(decodedPart != null){
            return decodedPart;
        }
        return value;
    }
    /**
     * Splits on " \n " and URL-decodes the part at partId; a negative or out-of-range partId
     * returns null. Malformed percent escapes throw IllegalArgumentException, which is not caught
     * here.
     */
    public static String getDecodedPart(String value, int partId) {
        try {
            String[] split = value.split(" \n ");
            if(partId >= 0 && split.length > partId){
                String part = split[partId];
                return URLDecoder.decode(part, "UTF-8");
            }
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Decodes every part and puts a space before each, so the result starts with a space: "a+b \n
     * c" gives " a b c".
     */
    public static String joinDecoded(String value){
        String[] split = value.split(" \n ");
        String s = "";
        for (int i = 0; i < split.length; i++) {
            try {
                s += " " + URLDecoder.decode(split[i], "UTF-8");
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        return s;
    }
    /**
     * URL-encodes each value, with null as empty, and joins the results with " \n ". Encoding
     * turns spaces into + and newlines into %0A, so the separator cannot appear inside a part. For
     * example, ("a b", null, "c") gives "a+b \n  \n c". If UTF-8 encoding fails, the first value
     * is returned raw.
     */
    public static String joinEncoded(String... values) {
        String joinedValue;
        try {
            StringBuilder sb = new StringBuilder();
            for (String arg: values) {
                if(sb.length() > 0) sb.append(" \n ");
                if(arg == null) arg = "";
                sb.append(URLEncoder.encode(arg, "UTF-8"));
            }
            joinedValue = sb.toString();
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
            joinedValue = values[0];
        }
        return joinedValue;
    }
    public static List<String> splitEncoded(String joinedValue) {
        // String.split drops trailing empty parts, so a value joined from ("a", null) comes back
        // as one element. The returned list is fixed-size, so calling remove on it throws.
        String[] split = joinedValue.split(" \n ");
        for(int i=0;i<split.length;i++){
            try {
                split[i] = URLDecoder.decode(split[i], "UTF-8");
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        return Arrays.asList(split);
    }

    private boolean hasFolderCache() { return folderCache != null; }

    /**
     * Column values for a word row. parent_folder_id is not set here; insertItem adds it.
     */
    private ContentValues buildValues(WordItem item, long time) {
        ContentValues values = new ContentValues();
        values.put("language", item.getLanguagePair().getFirst().getCode());
        values.put("word", BrandSpecs.getInstance().getWordText(item));
        values.put("path", EntryFactory.getPathOrEmpty(item));
        values.put("time", time);
        values.put("list", item.getListId());
        values.put("id", item.getId());
        values.put("engine", item.getEngine());
        values.put("sort_key", item.getSortKey());
        values.put("extras_key", item.getExtrasKey());
        Utils.Debug.logItem(item);
        return values;
    }

    public int updateValues(ContentValues values, String where){
        return database.update(tableName, values, where, null);
    }

    /**
     * Walks the path from the root with one query per name, each looking for a folder row under
     * the id found before; the first matching row is taken. An empty path skips the loop and
     * returns null, the root. A missing name throws IllegalStateException naming the whole path,
     * e.g. "Folder not known: ROOT > a > b in table: favorites." With the cache on, a cached path
     * skips every query, and a path that resolves is stored afterwards.
     */
    private Integer resolveFolderId(List<String> folder){
        if (folder == null) throw new NullPointerException();
        if(hasFolderCache()){
            Integer fd[] = new Integer[1];
            if(folderCache.lookup(folder, fd)){
                return fd[0];
            }
        }
        Integer parentId = null, folderId = null;
        for(String folderName: folder){
            boolean found = false;
            String sql = "SELECT _id FROM "+tableName;
            String where = buildFolderWhere(folderName, parentId);
            sql += " "+where+";";
            Cursor cr = database.rawQuery(sql, null);
            if(cr != null){
                if(cr.getColumnCount() > 0 &&
                        cr.moveToFirst() && !cr.isNull(0)){
                    //we got value from folder
                    parentId = cr.getInt(0);
                    found = parentId != null;
                }
                Utils.closeQuietly(cr);
            }
            if(!found) {
                StringBuilder errmsg = new StringBuilder("Folder not known: ");
                errmsg.append("ROOT").append(" > ");
                for (String fd : folder) {
                    errmsg.append(fd).append(" > ");
                }
                final String sep = " > ";
                // Drops the trailing " > " left by the loop.
                errmsg.setLength(errmsg.length() - sep.length());
                errmsg.append(" in table: ").append(tableName).append('.');
                throw new IllegalStateException(errmsg.toString());
            }else{
                folderId = parentId;
            }
        }
        if(hasFolderCache()){
            folderCache.put(folder, folderId);
        }
        return folderId;
    }

    /**
     * Like buildValues, but stamped with the current time and without sort_key or extras_key; it
     * needs no open store.
     */
    public static ContentValues buildHistoryValues(WordItem item) {
        ContentValues values = new ContentValues();
        values.put("language", item.getLanguagePair().getFirst().getCode());
        values.put("word", BrandSpecs.getInstance().getWordText(item));
        values.put("path", EntryFactory.getPathOrEmpty(item));
        values.put("time", System.currentTimeMillis());
        values.put("list", item.getListId());
        values.put("id", item.getId());
        values.put("engine", item.getEngine());
        return values;
    }
    /**
     * Only the parent test is applied, so folder rows and word rows directly inside the folder are
     * both returned. A null orderBy leaves the order to SQLite.
     */
    Cursor queryFolderOrdered(List<String> folder, String orderBy){
        String where = buildItemWhere(null, folder);
        Cursor cr = database.query(tableName, null,
                where, null, null, null, orderBy);
        return new ObservableCursor(cr, cacheKey);
    }
    public Cursor queryFolder(List<String> folder){
        return queryFolderOrdered(folder, null);
    }
    /**
     * Returns null when checkHistoryElement gives a negative index; otherwise the record that
     * index leads to in the dictionary's current list fills the item.
     */
    public WordItem readItem(Dictionary dict, byte[] synonim)
    {
        int articleIndex = dict.checkHistoryElement(synonim);
        if(articleIndex < 0) return null;
        WordItem item = new WordItem();
        int recordIndex = dict.goToByGlobalIndex(dict.getCurrentListId(),articleIndex);

        item.setGlobalIndex(articleIndex);
        item.setArticleId(recordIndex);
        item.setHeadword(dict.getWordVariant(recordIndex, 0));
        item.setTranscription(dict.getWordVariant(recordIndex, 1));
        item.setLanguageId(dict.getWordVariant(recordIndex, 3));
        item.setPartOfSpeech(dict.getWordVariant(recordIndex, 2));
        item.setFlags(dict.getWordVariant(recordIndex, 11));
        item.setCategory(dict.getWordVariant(recordIndex, 4));
        item.setImageIndex(dict.getWordVariant(recordIndex, 15));
        item.setSoundIndex(dict.getNotSortedRealGlobalIndex(recordIndex, 16));
        item.setTranslation(dict.getWordVariant(recordIndex, 9));
        // Variants 17 to 25 fill extras 0 to 8.
        for(int i=17;i<=25;i++){
            item.setExtra(i-17, dict.getWordVariant(recordIndex, i));
        }
        item.setListId(dict.getCurrentListId());
        item.setLangPair(dict.getLangPair(item.getListId()));
        item.setEngine(dict.getHistoryElement(articleIndex));
        // Items whose first language is in JNIEngine.languages get the special flag.
        boolean spellEnabledDict = JNIEngine.languages.contains(LanguageSettings.fromId(
                DictionaryUtils.packFourChars(dict.getLangPair(item.getListId()).getFirst().getCode())));
        if(spellEnabledDict){
            item.setSpecialFlag(true);
        }
        return item;
    }
    /**
     * Copies rows from the cursor's current position onward, inside one transaction; the language
     * column is copied only when present. A failed insert returns false before
     * setTransactionSuccessful, so endTransaction rolls back every row of this import.
     * trimOverflow runs only after a commit.
     */
    public boolean importCursor(Cursor cursor) {
        database.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("word", cursor.getString(cursor.getColumnIndex("Word")));
                values.put("list", cursor.getInt(cursor.getColumnIndex("ListId")));
                values.put("time", cursor.getLong(cursor.getColumnIndex("Time")));
                if (-1 != cursor.getColumnIndex("language"))
                    values.put("language", cursor.getString(cursor.getColumnIndex("language")));
                long rcount = database.insert(tableName, null, values);
                if(-1 == rcount) return false;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        trimOverflow();
        return true;
    }
    /**
     * Hook run after inserts; it does nothing here, and stores that cap their size, such as
     * history, override it.
     */
    void trimOverflow(){ }
    /**
     * Returns false for a null word or folder, while an unknown folder throws. createValues lets
     * subclasses adjust columns. Trimming and the broadcast happen even when the insert fails.
     */
    private boolean insertItem(WordItem word, List<String> folder, long time) {
        if(folder == null || word == null) return false;
        boolean inserted = false;
        Integer parentFolderId = resolveFolderId(folder);
        ContentValues values = createValues(word, false, time);
        values.put("parent_folder_id", parentFolderId);
        long itemId = database.insert(tableName, null, values);
        inserted = itemId != -1;
        trimOverflow();
        invalidateCache();
        return inserted;
    }
    public boolean addWord(WordItem word) {
        return addWordAt(word, System.currentTimeMillis());
    }
    public boolean addWordAt(WordItem word, long time) {
        return insertItem(word, rootPath, time);
    }
    public boolean addWordToFolder(WordItem word, List<String> folder) {
        return insertItem(word, folder, System.currentTimeMillis());
    }
    /**
     * Inserts a folder row with empty language and the current time, without checking for a folder
     * of the same name; hasFolder performs that check. On success it broadcasts ON_FOLDER_CREATED
     * locally, with the name and the parent path as an Object array.
     */
    public boolean createFolder(String name, List<String> parent){
        if(parent == null || TextUtils.isEmpty(name)) return false;
        boolean inserted = false;
        Integer parentFolderId = resolveFolderId(parent);
        ContentValues values = new ContentValues();
        values.put("language", "");
        values.put("word", name);
        values.put("time", System.currentTimeMillis());
        values.put("folder_flag", 1);
        values.put("parent_folder_id", parentFolderId);
        long itemId = database.insert(tableName, null, values);
        inserted = itemId != -1;
        trimOverflow();
        invalidateCache();
        if(inserted){
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("ON_FOLDER_CREATED")
                            .putExtra("FOLDER_NAME", name)
                            .putExtra("FOLDER_PATH", parent.toArray()));
        }
        return inserted;
    }

    /**
     * Overridable; touchWord passes forUpdate as true so that subclasses can drop columns an
     * update must keep.
     */
    ContentValues createValues(WordItem item, boolean forUpdate, long time) {
        return buildValues(item, time);
    }
    public boolean containsWord(WordItem word) {
        return hasWordInFolder(word, rootPath);
    }
    /**
     * Any exception, including one for an unknown folder, is reported as false.
     */
    public boolean containsWordInFolder(WordItem word, List<String> folder) {
        boolean contains = false;
        try {
            contains = hasWordInFolder(word, folder);
        }catch(Exception ex){

        }
        return contains;
    }
    /**
     * An unknown parent throws IllegalStateException rather than returning false.
     */
    public boolean hasFolder(String name, List<String> parent) {
        boolean exists = false;
        if(parent == null || TextUtils.isEmpty(name)) return exists;
        String where = buildWordWhere(name, parent);
        Cursor cr = database.query(tableName, null,
                where, null, null, null, null);
        if(cr != null){
            exists = cr.getCount() > 0;
        }
        Utils.closeQuietly(cr);
        return exists;
    }
    /**
     * On an unknown path, the last name is removed from the caller's list and the shorter path is
     * tried. The empty path resolves to the root without throwing, so for a non-null list the
     * result ends true. The list is left at its deepest existing prefix, so it must be modifiable.
     */
    public boolean folderExists(List<String> folder) {
        boolean exists = false;
        if(folder != null){
            try {
                resolveFolderId(folder);
                exists = true;
            }catch(IllegalStateException ex){
                int size = folder.size();
                if(size > 0) {
                    folder.remove(size-1);
                    exists = folderExists(folder);
                }
            }
        }
        return exists;
    }
    /**
     * Matches the word in any folder because no folder is passed; a closed database gives false.
     */
    public boolean isWordStored(WordItem word) {
        boolean contains = false;
        if(database.isOpen()) {
            String where = buildItemWhere(word, null);
            Cursor cr = database.query(tableName, null,
                    where, null, null, null, null);
            try {
                contains = cr.getCount() > 0;
            } finally {
                try{cr.close();}catch(Exception e){e.printStackTrace();}
            }
        }
        return contains;
    }
    public boolean hasWordInFolder(WordItem word, List<String> folder) {
        boolean exists = false;
        if(word == null || folder == null) return exists;
        String where = buildItemWhere(word, folder);
        Cursor cr = database.query(tableName, null,
                where, null, null, null, null);
        if(cr != null){
            exists = cr.getCount() > 0;
        }
        Utils.closeQuietly(cr);
        return exists;
    }
    public boolean removeWord(WordItem word) {
        return removeWordFromFolder(word, rootPath);
    }
    /**
     * Deletes folder rows named name directly under parent, not word rows. The folder cache is
     * emptied first so the parent is resolved fresh and the ids of removed folders are no longer
     * served from it.
     */
    public boolean deleteWord(String name, List<String> parent) {
        boolean deleted = false;
        if(TextUtils.isEmpty(name) || parent == null) return deleted;
        if(hasFolderCache()){
            disableFolderCache();
            enableFolderCache();
        }
        StringBuilder sb = new StringBuilder(buildItemWhere(null, parent));
        sb.append(" AND ");
        sb.append("word").append('=').append(DatabaseUtils.sqlEscapeString(name));
        sb.append(" AND ");
        sb.append("folder_flag").append('=').append('1');
        deleted = database.delete(tableName, sb.toString(), null) > 0;
        invalidateCache();
        return deleted;
    }
    /**
     * Deletes the word's rows in that folder only; the broadcast is sent even when nothing was
     * deleted.
     */
    public boolean removeWordFromFolder(WordItem word, List<String> folder) {
        boolean deleted = false;
        if(word == null || folder == null) return deleted;
        String where = buildItemWhere(word, folder);
        deleted = database.delete(tableName, where, null) > 0;
        invalidateCache();
        return deleted;
    }
    /**
     * A store that already had a database releases its previous handle first. Returns this, cast
     * to the caller's type, so new FavoritesStore(ctx).open() can be assigned straight to a
     * FavoritesStore.
     */
    public <T extends WordListStore> T open() throws SQLiteException {
        if(database != null) close();
        Pair<SQLiteDatabase,Integer> info = opener.acquire();
        database = info.first;
        dbHandle = info.second;
        //noinspection unchecked
        return (T)this;
    }
    /**
     * Errors from release are printed, not thrown.
     */
    public void close() {
        try{opener.release(dbHandle);}catch(Exception e){e.printStackTrace();}
    }
    /**
     * Rewrites every matching row in any folder with fresh values and the current time; no
     * broadcast follows.
     */
    public boolean touchWord(WordItem item) {
        if (item == null) return false; 
        int updates = updateValues(createValues(item, true, System.currentTimeMillis()),
                buildItemWhere(item, null));
        return updates > 0;
    }
    /**
     * Broadcasts cacheKey, the same key that tags cursors from this store.
     */
    void invalidateCache() {
        BroadcastHelper.sendAction(cacheKey);
    }
    /**
     * Removes every row, folders included.
     */
    public void clearAll(){
        database.delete(tableName, null, null);
        invalidateCache();
    }
    public SQLiteDatabase getDatabase() { return database; }
    /**
     * Calling this again keeps the existing cache and its entries.
     */
    public void enableFolderCache(){
        if(folderCache == null){
            folderCache = new FolderCache();
        }
    }
    public void disableFolderCache(){
        folderCache = null;
    }

    public boolean isOpen(){
        return database != null && database.isOpen();
    }

    /**
     * True when COUNT(*) is above zero.
     */
    public boolean hasRows() {
        final String pattern = "SELECT COUNT(*) FROM ";
        boolean rval = false;
        Cursor cr = database.rawQuery(pattern+tableName, null);
        if(cr != null && cr.moveToFirst() && cr.getInt(0) > 0){
            rval = true;
        }
        Utils.closeQuietly(cr);
        return rval;
    }

    /**
     * Keys are copies of the paths, so a caller changing its list later leaves the key intact.
     * lookup reports presence through its boolean, because the root path maps to a null id.
     */
    private static class FolderCache {
        private final Map<List<String>, Integer> store = new HashMap<>();
        void put(List<String> folder, Integer folderId){
            store.put(new ArrayList<>(folder), folderId);
        }
        boolean lookup(List<String> folder, Integer[] arr){
            boolean found = false;
            if(store.containsKey(folder)){
                arr[0] = store.get(folder);
                found = true;
            }
            return found;
        }
    }

}
