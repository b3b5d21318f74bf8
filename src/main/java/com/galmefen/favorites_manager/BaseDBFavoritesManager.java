/*
 * Keeps a tree of favorite directories and their saved articles in step with a database reached
 * through FavoritesDao. Each FavoritesNode loads the rows stored under its path and turns them
 * back into ArticleItems through the article deserializer; putEntry then records each item in
 * entriesByItem, where an item has one entry per directory path. Adding or removing articles and
 * directories happens only while the locked flag is clear; the flag is set for the duration of the
 * work, and the node tree, the directories list and the database are updated together. loadItems
 * either starts a sync through the first available SyncSource or falls back to
 * loadPreloadedFavorites. The directories list and entriesByItem are shared between these paths
 * and are guarded by synchronized blocks on the objects themselves.
 */
package com.galmefen.favorites_manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.analytics.AnalyticsManager;
import app.core.analytics.FirebaseAnalyticsManager;
import app.core.article.ArticleItem;
import app.core.dictionary.DefaultDictionaryManager;
import app.core.dictionary.Dictionary;
import app.core.dictionary.DictionaryManager;
import app.core.dictionary.SearchIndex;
import app.core.dictionary.index.DictionaryIndex;
import app.core.engine.EngineShell;
import app.core.favorites.BucketDirectoryFactory;
import app.core.favorites.DirectoriesSubscriber;
import app.core.favorites.DirectoryTreeItem;
import app.core.favorites.EntryValuesObserver;
import app.core.favorites.FavoritesManagerBase;
import app.core.favorites.FavoritesManagerFactoryBase;
import app.core.favorites.sync.SyncDirectory;
import app.core.favorites.sync.SyncEntry;
import app.core.favorites.sync.SyncSource;
import app.core.screens.ScreenController;
import app.core.serialization.ArticleReference;
import app.core.serialization.ArticleSerializer;
import app.core.serialization.PreloadedFavoritesProvider;
import app.core.settings.SettingsManager;
import app.core.settings.exceptions.ManagerInitException;
import app.core.settings.exceptions.WrongTypeException;
import app.core.storage.ManagerStorage;
import app.core.toolbar.ToolbarManager;
import app.core.utils.ByteArrayKey;
import app.core.utils.directory.Directory;

import d.n.d.p;

import f.a.s;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDBFavoritesManager extends FavoritesManagerBase implements SyncSource.Listener
{
    /**
     * In-memory copy of the directory records. A record is found by its parent path together with
     * its name. After every save or delete, the list is cleared and refilled from the DAO, so its
     * records carry the ids the database assigned.
     */
    public final List<FavoriteDirectory> directories = new ArrayList<>();

    /**
     * Each article maps to its entries, one per directory path that holds it. The third
     * constructor argument, true, puts the map in access order, so every get moves the looked-up
     * key to the end of the iteration order.
     */
    public final LinkedHashMap<ArticleItem, List<FavoriteEntry>> entriesByItem = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Created on first use and re-created when needed by getDatabase; other code should reach it
     * through that method.
     */
    public FavoritesDatabase database;

    /**
     * Handle for the running sync. It is disposed and set to null when the sync completes or fails
     * to start, so a non-null value means a sync was started and not yet finished.
     */
    public f.a.v.c_2 syncSubscription;

    /**
     * Database type built by getDatabase under the name "favorites"; its only job here is to hand
     * out the DAO.
     */
    public abstract static class FavoritesDatabase extends d.u.p
    {
        public abstract FavoritesDao getDao();
    }

    public interface FavoritesDao
    {
        /**
         * Called by loadPreloadedFavorites with a dictionary id wrapped in percent signs, for
         * example "%en%" for the id "en"; a result above zero counts as existing data.
         */
        Integer countByPattern(String pattern);

        /**
         * Emits the list of entries stored under the given directory path; FavoritesNode.load
         * subscribes to it.
         */
        f.a.e_2<List<FavoriteEntry>> loadEntries(String path);

        /**
         * Callers pair ids[i] with the i-th element of the argument, so the returned array must
         * follow the input order; both saveItems and restoreEntry skip the id assignment when it
         * is null.
         */
        Long[] saveEntries(List<FavoriteEntry> entries);

        /**
         * Used by updateEntries to delete favorite rows before the same entries are dropped from
         * entriesByItem.
         */
        int deleteEntries(List<FavoriteEntry> entries);

        /**
         * Load saved directories.
         *
         * @return list of directories
         */
        List<FavoriteDirectory> getDirectories();

        /**
         * Used by removeDirectory with the records returned by collectDirectories for the removed
         * subtree.
         */
        int deleteDirectories(List<FavoriteDirectory> directories);

        /**
         * Number of stored entries for one dictionary id. getSyncList compares it with the
         * in-memory count, and loadPreloadedFavorites uses it to detect existing data.
         */
        Integer countEntries(String dictId);

        /**
         * After every call in this class the caller reloads the list with getDirectories, so
         * returned ids are not read directly.
         */
        Long[] saveDirectories(List<FavoriteDirectory> directories);

        /**
         * Subscribed to at the end of loadPreloadedFavorites, with a DirectoriesSubscriber bound
         * to this manager.
         */
        f.a.e_2<List<FavoriteDirectory>> observeDirectories();
    }

    /**
     * One saved placement of an article in one directory. entryId holds the item's dictId.value,
     * dictId holds the item's key bytes, and directory holds the directory path; id stays null
     * until the DAO has saved the row.
     */
    public static class FavoriteEntry
    {
        public Long id;
        public String entryId;
        public Long time;
        public String directory;
        public String[] presetIdList;
        public byte[] dictId;

        /**
         * Returns one entry per item, in item order. For each item it reuses that item's existing
         * entry for the given path, and otherwise creates a new unsaved entry. Either way the
         * item's list in the map is replaced by a copy that includes the returned entry, so the
         * map changes even when the caller only wants entries to delete. Callers hold the
         * entriesByItem lock around it.
         */
        public static List<FavoriteEntry> createEntries(List<ArticleItem> mItems,
                                                        Map<ArticleItem, List<FavoriteEntry>> entriesByItems,
                                                        String path)
        {
            LinkedList<FavoriteEntry> result = new LinkedList<>();
            long time = System.currentTimeMillis();
            for (int i = 0; i < mItems.size(); i++)
            {
                ArticleItem info = mItems.get(i);
                List<FavoriteEntry> entryList = new ArrayList<>();
                FavoriteEntry entry = null;
                if (entriesByItems.get(info) != null)
                {
                    entryList.addAll(entriesByItems.get(info));
                    for (FavoriteEntry e : entryList)
                    {
                        // A match is decided by equality of the directory path alone; the item's
                        // other entries, which belong to other directories, are carried over into
                        // the copied list unchanged.
                        if (e.directory.equals(path))
                        {
                            entry = e;
                            break;
                        }
                    }
                }
                if (entry == null)
                {
                    entry = new FavoriteEntry();
                    entry.entryId = info.dictId.value;
                    entry.dictId = info.key;
                    // Subtracting the index keeps timestamps distinct and descending in list
                    // order: three items created at time T get T, T-1 and T-2.
                    entry.time = time - i;
                    entry.directory = path;
                    entry.presetIdList = info.presetIds;
                    entryList.add(entry);
                }
                result.add(entry);
                // The map holds a fresh list here. Later lookups therefore see the new entry, and
                // because the same instance is returned, updateEntries can remove it by identity.
                entriesByItems.put(info, entryList);
            }
            return result;
        }

        /**
         * Convert list of favorite bucket entries to list of references.
         *
         * @param entries list of favorites
         * @return list of references
         */
        public static List<ArticleReference> toRefs(List<FavoriteEntry> entries)
        {
            LinkedList<ArticleReference> refs = new LinkedList<>();
            for (int i = 0; i < entries.size(); i++)
            {
                FavoriteEntry entry = entries.get(i);
                // Order is preserved, so refs[i] corresponds to entries.get(i);
                // onArticlesDeserialized relies on this when it pairs entries and items by
                // position.
                refs.add(new ArticleReference(entry.entryId, entry.dictId, entry.presetIdList));
            }
            return refs;
        }

        public static class Converters
        {
        }
    }

    /**
     * Directory record as stored by the DAO. The record is identified by parent plus name, and
     * each dictIds pair holds a dictionary id string and the time it was attached.
     */
    public static class FavoriteDirectory
    {
        public Long id;
        public String name;
        public List<Pair<String, Long>> dictIds;
        public String parent;

        /**
         * Check if item exist with the certain dict id.
         */
        public boolean containsDictId(String dictId)
        {
            // Only the first element of each pair is compared, so the attach time has no effect on
            // the match; the scan is linear over dictIds.
            boolean correct = false;
            for (Pair<String, Long> current : this.dictIds)
            {
                if (current.first.equals(dictId))
                {
                    correct = true;
                    break;
                }
            }
            return correct;
        }

        public static class DictIdParser
        {
            /**
             * Turns a string such as "a:1,b:2" into the pairs ("a",1) and ("b",2). Because
             * "".split(",") yields one empty element, the isEmpty check is what makes an empty
             * string return an empty list. An element without a colon makes arr[1] throw
             * ArrayIndexOutOfBoundsException, and a non-numeric timestamp throws
             * NumberFormatException.
             */
            public List<Pair<String, Long>> parse(String suffix)
            {
                List<String> dictList = new ArrayList<>(Arrays.asList(suffix.split(",")));
                List<Pair<String, Long>> result = new ArrayList<>();
                if (suffix.isEmpty())
                {
                    return result;
                }
                for(String s: dictList) {
                    String[] arr = s.split(":");
                    result.add(new Pair<>(arr[0], Long.parseLong(arr[1])));
                }
                return result;
            }
        }
    }

    /**
     * Builds the manager from the fields held by the factory base. The final constructor argument
     * is passed as null, and the constructor does not use it.
     */
    public static class FavoritesManagerFactory extends FavoritesManagerFactoryBase
    {
        @Override
        public FavoritesManagerBase create()
        {
            return new BaseDBFavoritesManager(context, shell, resources, serializer, resourcesReceiver, dictionary,
                    mun, controller, managerStorage, bucketDirectoryFactory, bucketDirectoryType, fm, decorator,
                    title, number, predefinedIds, null);
        }

    }

    /**
     * Database-backed directory node. It loads its own rows, matches them to deserialized
     * articles, and can write its items and its subtree's directory records back.
     */
    public class FavoritesNode extends FavoritesManagerBase.BucketDirectory implements ArticleSerializer.Callback
    {


        /**
         * Rows loaded for this path. They are set in the load callback, read by
         * onArticlesDeserialized, and set back to null by a posted task once loading ends; they
         * are null outside that window.
         */
        public List<FavoriteEntry> entries;

        /**
         * Copies the given items and builds one child node per entry of list, recursing through
         * each child's own children and items, so a whole Directory tree becomes a FavoritesNode
         * tree.
         */
        @SuppressWarnings("unchecked")
        public FavoritesNode(FavoritesNode parent, String name, List<Pair<String, Long>> dictIds,
                      List<Directory<ArticleItem>> list, List<ArticleItem> mItems)
        {
            super(parent, name, dictIds);
            this.mItems = new LinkedList<>();
            this.mItems.addAll(mItems);
            List dirLst = new ArrayList<>();
            for (Directory<ArticleItem> data : list)
            {
                FavoritesNode node = new FavoritesNode(this, data.getName(), data.getListDictId(),
                        data.getChildList(), data.getItems());
                dirLst.add(node);
            }
            mChildList = dirLst;
        }

        /**
         * Builds the directory shape only: items start empty, and each child node is built
         * recursively from its DirectoryTreeItem name, dict ids and children.
         */
        public FavoritesNode(FavoritesManagerBase.BucketDirectory parent, String name, List<Pair<String, Long>> dictIds,
                      List<DirectoryTreeItem> list1)
        {
            super(parent, name, dictIds);
            mItems = new LinkedList<>();
            List dirLst = new ArrayList<>();
            for (DirectoryTreeItem data : list1)
            {
                FavoritesNode node = new FavoritesNode(this, data.name, data.dictIds, data.children);
                dirLst.add(node);
            }
            mChildList = dirLst;
        }


        /**
         * Match deserialized articles with the stored entries of this directory.
         *
         * @param items list of fetched items
         */

        @Override
        public void onArticlesDeserialized(Map<Serializable, ArticleItem> items)
        {
            // notFoundEntries collects rows with no usable article. updatedDictNames collects rows
            // whose stored key now has to match a changed item key. Both lists are used only by
            // the conversion step further down.
            List<FavoriteEntry> notFoundEntries = new ArrayList<>();
            List<FavoriteEntry> updatedDictNames = new ArrayList<>();
            if (entries != null)
            {
                // Sets the root flag to true only when this node has no parent.
                outerManager().setRoot(getParent() == null);
                int i = 0;

                // When the counts match, rows and items are paired by position: the i-th key of
                // the map is taken to belong to entries.get(i). This depends on the map iterating
                // in the order of the references built by load.
                if (items.size() == entries.size())
                {
                    for (Serializable key : items.keySet())
                    {
                        ArticleItem item = items.get(key);
                        // A null item or an item already in this node counts as not found; i still
                        // advances, so the positions of the remaining pairs stay aligned.
                        if (item != null && !hasItem(item))
                        {
                            mItems.add(item);
                            // Arrays.equals compares the key contents; when the bytes differ, the
                            // row takes the item's key and is queued for re-saving.
                            if (!Arrays.equals(entries.get(i).dictId, item.key))
                            {
                                entries.get(i).dictId = item.key;
                                updatedDictNames.add(entries.get(i));
                            }
                            outerManager().putEntry(item, entries.get(i), getPath());
                        }
                        else
                        {
                            notFoundEntries.add(entries.get(i));
                        }
                        i++;
                    }
                }
                else
                {
                    // Byte arrays compare by identity, so each key is wrapped in a ByteArrayKey to
                    // compare by content. If two rows share the same bytes, only the last one put
                    // stays in the map.
                    HashMap<ByteArrayKey, FavoriteEntry> keyEntriesMap = new HashMap<>();
                    for (FavoriteEntry fEntery : entries)
                    {
                        keyEntriesMap.put(new ByteArrayKey(fEntery.dictId), fEntery);
                    }

                    HashMap<ByteArrayKey, ArticleItem> keyItemsMap = new HashMap<>();
                    for (Serializable key : items.keySet())
                    {
                        // Only ArticleReference keys carry the bytes needed for the lookup; items
                        // under any other key type take no part in this matching.
                        if (key instanceof ArticleReference)
                        {
                            ArticleItem article = items.get(key);
                            keyItemsMap.put(new ByteArrayKey(((ArticleReference) key).key), article);
                        }
                    }


                    // Iteration runs over the deserialized keys. A row whose key has no
                    // deserialized item is never visited here and does not reach notFoundEntries
                    // in this branch.
                    for (ByteArrayKey entryKey : keyItemsMap.keySet())
                    {
                        FavoriteEntry entry = keyEntriesMap.get(entryKey);
                        ArticleItem item = keyItemsMap.get(entryKey);
                        if (item != null && entry != null && !hasItem(item))
                        {
                            mItems.add(item);
                            entry.dictId = item.key;
                            // In this branch, every matched row is queued as updated, even when
                            // its bytes were already equal to the item key.
                            updatedDictNames.add(entry);
                            outerManager().putEntry(item, entry, getPath());
                            if (notFoundEntries.contains(entry))
                            {
                                notFoundEntries.remove(entry);
                            }
                        }
                        else
                        {
                            if (!notFoundEntries.contains(entry))
                            {
                                notFoundEntries.add(entry);
                            }
                        }
                    }
                }

                // The cast requires the dictionary manager to be a DefaultDictionaryManager. The
                // conversion runs only while its convertFavorites flag is true.
                if (((DefaultDictionaryManager) outerManager().dictionary).convertFavorites)
                {
                    List<FavoriteEntry> updateAsciiList = new ArrayList<>();
                    List<FavoriteEntry> updateAsciiName = new ArrayList<>();
                    SearchIndex searchIndex = outerManager().dictionary.getSearchIndex(null);
                    for (Dictionary item : outerManager().dictionary.getWords())
                    {
                        DictionaryIndex onlineIndex = null;
                        // The last non-hidden WORD_BASE index wins; if there is none, onlineIndex
                        // stays null and is handed to isIndexed as is.
                        for (DictionaryIndex index : item.indexes)
                        {
                            if (!index.hidden
                                    && DictionaryIndex.Role.WORD_BASE
                                    .equals(index.role))
                            {
                                onlineIndex = index;
                            }
                        }
                        // Conversion applies only to rows whose entryId equals the id of an active
                        // dictionary whose chosen index is indexed; rows of any other dictionary
                        // are left untouched.
                        boolean convertToAscii = item.status.isActive() && searchIndex.isIndexed(onlineIndex);
                        if (convertToAscii)
                        {
                            for (FavoriteEntry entry : notFoundEntries)
                            {
                                if (entry.entryId.equals(item.id.value))
                                {
                                    updateAsciiList.add(entry);
                                }
                            }
                            for (FavoriteEntry entry : updatedDictNames)
                            {
                                if (entry.entryId.equals(item.id.value))
                                {
                                    updateAsciiName.add(entry);
                                }
                            }
                        }
                    }
                    if (updateAsciiList.size() != 0)
                    {
                        // updateEntries deletes these unmatched rows from the database and drops
                        // them from entriesByItem.
                        outerManager().updateEntries(updateAsciiList);
                    }
                    if (updateAsciiName.size() != 0)
                    {
                        BaseDBFavoritesManager manager = outerManager();
                        // The re-save of changed keys goes through updateEntryValues inside the
                        // call chain, and an EntryValuesObserver for this manager receives the
                        // outcome.
                        f.a.b.a(() -> manager.updateEntryValues(updateAsciiName))
                                .h(f.a.a0.a.c)
                                .c(f.a.u.a.a.b())
                                .f(new EntryValuesObserver(manager));
                    }
                }
            }
        }

        /**
         * Load the stored entries of this directory and its children.
         */

        @Override
        public void load()
        {
            // Subscribes to the rows for this path. A non-empty list is stored in entries, marks
            // the node as loading and is sent to the deserializer with this node as callback,
            // which leads to onArticlesDeserialized. An empty list causes no deserialization.
            this.outerManager().getDatabase().getDao().loadEntries(getPath())
                    .f(f.a.a0.a.c)
                    .c(f.a.u.a.a.b())
                    .d(new f.a.c0.a()
                    {
                        @Override
                        public void a(Throwable e)
                        {
                            f.a.y.i.b.a(b_3);
                        }

                        @Override
                        public void b()
                        {
                            f.a.y.i.b.a(b_3);
                        }

                        @Override
                        public void d(Object value)
                        {
                            List<FavoriteEntry> list = (List<FavoriteEntry>) value;
                            // The zero-length array only supplies the element type for toArray;
                            // the cast is valid because toRefs always builds a LinkedList.
                            ArticleReference[] refs = new ArticleReference[0];
                            refs = ((LinkedList<ArticleReference>) FavoriteEntry.toRefs(list)).toArray(refs);
                            if (refs.length != 0)
                            {
                                outerManager().notifyListeners();
                                entries = new ArrayList<>(list);
                                loading = true;
                                outerManager().articleDeserializer.deserializeArticleItems(refs, FavoritesNode.this, true);
                            }
                            f.a.y.i.b.a(b_3);
                        }
                    });
            // check children
            for (Directory childList : this.mChildList)
            {
                if (childList instanceof FavoritesManagerBase.BucketDirectory)
                {
                    ((FavoritesManagerBase.BucketDirectory) childList).load();
                }
            }


        }


        @Override
        public void refreshItems(List<ArticleItem> items)
        {
            // Pushes the given items down the tree. Each FavoritesNode child receives every item
            // whose dictionary id it accepts and which it does not yet hold, and then recurses.
            // For example, an item of dictionary "en" reaches every descendant whose ids include
            // "en".
            if (!this.mChildList.isEmpty() && !items.isEmpty())
            {
                for (Directory child : this.mChildList)
                {
                    if (child instanceof FavoritesNode)
                    {
                        for (ArticleItem item : items)
                        {
                            if (child.hasDictId(item.dictId.value) && !child.hasItem(item))
                            {
                                FavoritesNode m_node = (FavoritesNode) child;
                                m_node.mItems.add(item);
                            }
                        }
                        FavoritesNode m_node = (FavoritesNode) child;
                        m_node.refreshItems(items);
                    }
                }
            }
        }

        public void persistTree()
        {
            // This node's own items are written first; after that, a directory record is merged or
            // created for each child, and the walk recurses into it.
            saveItems();
            int iChild = this.getChildList().size();
            // Children are visited from last to first. A new record is appended to directories, so
            // records created here come out in reverse child order.
            for (int index = iChild - 1; index >= 0; index--)
            {
                FavoriteDirectory directory = null;
                for (FavoriteDirectory bucketData : directories)
                {
                    // Records are matched by name and by the child parent's path. The loop does
                    // not stop at the first match, so if several records match, the last one
                    // becomes directory.
                    if (bucketData.name.equals(((Directory) this.getChildList().get(index)).getName())
                            && bucketData.parent.equals(((Directory) this.getChildList().get(index)).getParent().getPath()))
                    {
                        for (Pair<String, Long> iter : (List<Pair<String, Long>>) ((Directory) this.getChildList().get(index)).getListDictId())
                        {
                            if (!bucketData.containsDictId(iter.first))
                            {
                                // Dict ids the record lacks are added with the current time; ids
                                // it already has keep their original timestamps.
                                bucketData.dictIds.add(new Pair<>(iter.first, System.currentTimeMillis()));
                            }
                        }
                        directory = bucketData;
                    }
                }
                if (directory == null)
                {
                    directory = new FavoriteDirectory();
                    directory.name = ((Directory) this.getChildList().get(index)).getName();
                    directory.parent = ((Directory) this.getChildList().get(index)).getParent().getPath();
                    List<Pair<String, Long>> dictIdList = new ArrayList<>();
                    for (Pair<String, Long> iter : (List<Pair<String, Long>>) ((Directory) this.getChildList().get(index)).getListDictId())
                    {
                        dictIdList.add(new Pair<>(iter.first, System.currentTimeMillis()));
                    }
                    directory.dictIds = dictIdList;
                    // Only the in-memory list changes here; the database sees the new record the
                    // next time the directory list is saved, as in saveDirectoryStructure.
                    directories.add(directory);
                }

                if (this.getChildList().get(index) instanceof FavoritesNode)
                {
                    ((FavoritesNode) this.getChildList().get(index)).persistTree();
                }
            }
        }

        @Override
        public void onLoadingChanged(boolean result)
        {
            // Listeners are notified on every change, but loadingState is pushed Boolean.TRUE only
            // once the whole tree reports that it is not loading.
            loading = result;
            outerManager().notifyListeners();
            if (!outerManager().tree.isLoading())
            {
                outerManager().loadingState.d(Boolean.TRUE);
            }
            if (!result)
            {
                // Clearing entries is posted through a new Handler, which binds to the calling
                // thread's Looper. The rows therefore stay readable until that thread's queue runs
                // the task.
                new Handler().post(() -> entries = null);
            }
        }

        @Override
        public void saveItems()
        {
            // Holding the map lock keeps createEntries, the save and putEntry consistent with each
            // other; other writers of entriesByItem use the same lock.
            synchronized (entriesByItem)
            {
                List<ArticleItem> list = getItems();
                FavoritesDatabase database = outerManager().getDatabase();
                List<FavoriteEntry> entries =
                        FavoriteEntry.createEntries(list, entriesByItem, getPath());
                Long[] ids = database.getDao().saveEntries(entries);
                if (ids != null)
                {
                    for (int i = 0; i < ids.length; i++)
                    {
                        // ids[i] belongs to entries.get(i) and list.get(i), because createEntries
                        // keeps item order; putEntry then stores the new id on the existing entry
                        // for this path, or adds the entry.
                        entries.get(i).id = ids[i];
                        outerManager().putEntry(list.get(i), entries.get(i), getPath());
                    }
                }
            }
        }

        /**
         * Gives the inner node access to the manager's shared state, such as the map, the
         * directory list, the database and the lock flag.
         */
        final BaseDBFavoritesManager outerManager()
        {
            return BaseDBFavoritesManager.this;
        }
    }


    /**
     * All arguments except the last go to the base class; extra is not used.
     */
    public BaseDBFavoritesManager(Context context, EngineShell shell, ArticleSerializer resources,
            PreloadedFavoritesProvider serializer, SettingsManager resourcesReceiver, DictionaryManager dictionary,
            ToolbarManager mun, ScreenController controller, ManagerStorage managerStorage,
            BucketDirectoryFactory bucketDirectoryFactory, Class bucketDirectoryType, p fm, Class decorator,
            String title, int number, List predefinedIds, DirectoriesSubscriber extra)
    {

        super(context, shell, resources, serializer, resourcesReceiver, dictionary, mun, controller, managerStorage,
                bucketDirectoryFactory, bucketDirectoryType, fm, decorator, title, number, predefinedIds);
    }


    /**
     * Returns the DirectoryTreeItems whose records have the given parent path. A child's path is
     * formed by joining parent and name with no separator: for parent "A" and name "B", the next
     * level is searched under "AB". The nodes built here have no parent node.
     */
    public final List<DirectoryTreeItem> buildDirectoryTree(String parent)
    {
        LinkedList<DirectoryTreeItem> favoriteTree = new LinkedList<>();
        for (FavoriteDirectory recordChild : this.directories)
        {
            if (recordChild.parent.equals(parent))
            {
                FavoritesNode favoriteDirectory = new FavoritesNode(null, recordChild.name, recordChild.dictIds,
                        buildDirectoryTree(parent + recordChild.name));
                favoriteTree.add(new DirectoryTreeItem(favoriteDirectory));
            }
        }
        return favoriteTree;
    }



    /**
     * Saves the in-memory records and then reloads them, so the list picks up database ids. The
     * directories lock covers the save and the reload together. Any failure prints its stack trace
     * and is rethrown as an IOException.
     */
    public final void saveDirectoryStructure() throws IOException
    {
        FavoritesDatabase database = getDatabase();
        try
        {
            synchronized (directories)
            {
                // save directories and reload them from db
                database.getDao().saveDirectories(directories);
                directories.clear();
                directories.addAll(database.getDao().getDirectories());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("saveRootDirectoryStructure not saved");
        }
    }

    /**
     * Walks the subtree in post-order: descendants' records come first, followed by the node's own
     * record, found by parent path and name. The node must have a parent, because
     * getParent().getPath() is read.
     */
    public final List<FavoriteDirectory> collectDirectories(Directory<ArticleItem> node)
    {
        List<FavoriteDirectory> result = new ArrayList<>();

        for (Directory<ArticleItem> data : node.getChildList())
        {
            List<FavoriteDirectory> node_result = collectDirectories(data);
            result.addAll(node_result);
        }

        for (FavoriteDirectory item : this.directories)
        {
            if (item.parent.equals(node.getParent().getPath()) && item.name.equals(node.getName()))
            {
                result.add(item);
            }
        }
        return result;
    }

    public final void removeRecursively(Directory<ArticleItem> node)
    {
        // Each level goes through removeItemsFromDirectory, which clears the lock before
        // returning, so the lock check does not block the following levels.
        removeItemsFromDirectory(node.getItems(), node);
        for (Directory<ArticleItem> child : node.getChildList())
        {
            removeRecursively(child);
        }
    }

    public final synchronized FavoritesDatabase getDatabase()
    {
        // The database is built again when the field is null or when its o() check is false;
        // synchronized keeps concurrent callers from building two instances.
        if (this.database == null || !this.database.o())
        {
            this.database = (FavoritesDatabase) c.a.b.a.b
                    .y(context, FavoritesDatabase.class, "favorites")
                    .b();
        }
        return this.database;
    }

    @Override
    public s<List<Dictionary.DictionaryId>> getDictionariesToSync()
    {
        // The list is computed by getSyncList when the returned chain runs, not at the time of
        // this call.
        return s.e(this::getSyncList);
    }

    /**
     * Get sync list.
     *
     * @return list of dictionaries to sync
     */
    public List<Dictionary.DictionaryId> getSyncList()
    {
        // A Set prevents a dictionary from being listed twice when getWords contains it more than
        // once.
        Set<Dictionary.DictionaryId> result = new HashSet<>();

        FavoritesDatabase database = getDatabase();
        LinkedHashMap<Dictionary.DictionaryId, List<FavoriteEntry>> entriess = new LinkedHashMap<>();

        // The map is read under its lock, because other threads change its lists; the database
        // counts are taken after the lock is released.
        synchronized (entriesByItem)
        {
            for (Map.Entry<ArticleItem, List<FavoriteEntry>> item : entriesByItem.entrySet())
            {
                if (!entriess.containsKey(item.getKey().dictId))
                {
                    entriess.put(item.getKey().dictId, new LinkedList<>());
                }
                entriess.get(item.getKey().dictId).addAll(item.getValue());
            }
        }


        for (Dictionary item : this.dictionary.getWords())
        {
            Dictionary.DictionaryId ref = item.id;
            int savedEntries = database.getDao().countEntries(ref.value);
            int entries = entriess.get(ref) == null ? 0 : entriess.get(ref).size();
            // A dictionary needs sync when the database holds more rows than memory does. For
            // example, 5 stored rows against 3 in-memory entries lists it; 3 against 3 does not.
            if (savedEntries > entries)
            {
                result.add(ref);
            }
        }

        return new ArrayList<>(result);
    }

    @Override
    public boolean addArticle(ArticleItem item, Directory<ArticleItem> node)
    {
        FavoritesManagerBase.BucketDirectory m_node = tree.findNode(node);

        // Adding is allowed only when the manager is unlocked, the node exists in the tree, the
        // item is not already in the node, and the node accepts the item's dictionary.
        boolean result = !this.locked && m_node != null
                && !m_node.hasItem(item) && m_node.hasDictId(item.dictId.value);

        if (result)
        {
            setLocked(true);

            final FavoriteEntry entryToSave;
            synchronized (entriesByItem)
            {
                // createEntries registers the new, still unsaved entry in entriesByItem right
                // away; restoreEntry later stores its database id.
                entryToSave =
                        FavoriteEntry.createEntries(Collections.singletonList(item) , entriesByItem, m_node.getPath()).get(0);
            }

            // The article is rebuilt from the entry's own reference, and that rebuilt object, not
            // item, is what restoreEntry adds to the node.
            ArticleItem article = articleDeserializer.deserializeArticleItem(
                    (Serializable) FavoriteEntry.toRefs(Collections.singletonList(entryToSave)).get(0));

            // restoreEntry runs inside the call chain. Both the error callback and the completion
            // callback lead to onFinished, which resets the root flag and unlocks.
            f.a.b.a(() -> restoreEntry(entryToSave, article, m_node))
                    .h(f.a.a0.a.c)
                    .c(f.a.u.a.a.b())
                    .f(
                            new f.a.z.a()
                            {
                                @Override
                                public void a(Throwable throwable)
                                {
                                    onFinished();
                                }

                                @Override
                                public void b()
                                {
                                    onFinished();
                                }

                                public void onFinished()
                                {
                                    BaseDBFavoritesManager.this.setRoot(m_node.getParent() == null);
                                    BaseDBFavoritesManager.this.setLocked(false);
                                }
                            });


            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            Bundle bundle = new Bundle();
            // The cast requires the AnalyticsManager instance to be a FirebaseAnalyticsManager.
            // The event is logged only when enabled is true and a context is set.
            FirebaseAnalyticsManager firebaseManager = (FirebaseAnalyticsManager) analyticsManager;
            Boolean enabled = firebaseManager.enabled;
            if (enabled != null && enabled)
            {
                Context analyticsContext = firebaseManager.context;
                if (analyticsContext != null)
                {
                    FirebaseAnalytics.getInstance(analyticsContext).logEvent("ADD_ARTICLE_TO_FAVOURITES", bundle);
                }
            }
        }

        // true means the add was started; the save in restoreEntry may still be pending when this
        // returns.
        return result;
    }

    @Override
    public boolean addArticles(List<ArticleItem> itemList)
    {

        boolean missing = false;
        for (ArticleItem item : itemList)
        {
            // The batch goes ahead if at least one item is missing from the root; items already
            // present are not a reason to refuse it.
            if (!tree.hasItem(item))
            {
                missing = true;
                break;
            }
        }
        boolean result = !locked && missing;
        if (result)
        {
            setLocked(true);
            // Removing the items and then adding them back moves any already present item to the
            // end of the root list, so no duplicate is created.
            tree.mItems.removeAll(itemList);
            tree.mItems.addAll(itemList);
            // refreshItems copies the items into every descendant that accepts their dictionary,
            // before the reload in the chain runs.
            tree.refreshItems(itemList);
            s single = s.e(() ->
            {
                tree.reload();
                setRoot(true);
                setLocked(false);
                return Boolean.TRUE;
            })
                    .j(f.a.a0.a.b_3);
            f.a.x.c_2 onError = (f.a.x.c_2<Throwable>) Throwable::printStackTrace;
            f.a.y.b.b.a(onError, "onError is null");
            new f.a.y.e.e.a<>(single, onError).g(f.a.y.b.a.d, f.a.y.b.a.e_4);
        }
        return result;
    }

    @Override
    public boolean addDirectory(Directory<ArticleItem> parent, String name, String preset)
    {
        boolean found = !locked;
        if (found)
        {
            FavoritesManagerBase.BucketDirectory node = tree.findNode(parent);
            if (node != null)
            {
                // A new directory takes every dictionary id from buildDictIdPairs when no preset
                // is given, and otherwise only the preset with the current time.
                FavoritesManagerBase.BucketDirectory child = new FavoritesManagerBase.BucketDirectory(node, name,
                        preset == null ? buildDictIdPairs() :
                        Collections.singletonList(new Pair<>(preset, System.currentTimeMillis())));
                boolean dictNotFound = true;
                Directory<ArticleItem> dir = node.findDirectory(child.getPath());
                if (dir != null)
                {
                    // If a directory at that path already has the preset, nothing is changed or
                    // saved and false is returned.
                    if (dir.hasDictId(preset))
                    {
                        dictNotFound = false;
                        found = false;
                    }
                    else
                    {
                        FavoriteDirectory currentDir = null;
                        for (FavoriteDirectory item : directories)
                        {
                            if (item.parent.equals(parent.getPath()) &&
                                    item.name.equals(name))
                            {
                                currentDir = item;
                                break;
                            }
                        }
                        if (currentDir != null)
                        {
                            // Without a preset, any dictionary ids the existing directory lacks
                            // are merged into both the node and its record, and ids it already has
                            // are kept.
                            if (preset == null)
                            {
                                //check preset dictIds
                                List<Pair<String, Long>> tempPresets = buildDictIdPairs();
                                for (Pair<String, Long> item : tempPresets)
                                {
                                    if (!dir.hasDictId(item.first))
                                    {
                                        dir.addDictId(item);
                                        currentDir.dictIds.add(item);
                                    }
                                }
                            }
                            else
                            {
                                // The node and the record each get their own pair, so their
                                // timestamps may differ by a few milliseconds.
                                dir.addDictId(new Pair<>(preset, System.currentTimeMillis()));
                                currentDir.dictIds.add(new Pair<>(preset, System.currentTimeMillis()));
                            }
                        }
                    }
                }
                else
                {
                    // A new directory is placed first among its siblings, and its record goes into
                    // directories for the save below.
                    node.mChildList.add(0, child);
                    FavoriteDirectory directory = new FavoriteDirectory();
                    directory.name = name;
                    directory.parent = parent.getPath();
                    directory.dictIds = preset == null ? buildDictIdPairs() :
                            Collections.singletonList(new Pair<>(preset, System.currentTimeMillis()));
                    directories.add(directory);
                }
                if (dictNotFound)
                {
                    // The directory list is saved through the call chain, and saveTree is started
                    // right after it within this same call.
                    f.a.b.a(this::saveDirectoryStructure)
                            .h(f.a.a0.a.c)
                            .d();

                    saveTree();

                }
            }
            else
            {
                found = false;
            }

        }
        return found;
    }

    @Override
    public boolean removeArticle(ArticleItem option, Directory<ArticleItem> parent)
    {
        Directory m_node = tree.findNode(parent);

        // Removal goes ahead only if the manager is unlocked, the node exists and the node holds
        // the item.
        boolean ret = !locked && m_node != null && m_node.hasItem(option);
        if (ret)
        {
            synchronized (entriesByItem)
            {
                setLocked(true);
                // createEntries returns this item's entry for the node path, reusing the existing
                // one, and updateEntries then deletes it from the database and the map.
                List<FavoriteEntry> entriesToSave = FavoriteEntry
                        .createEntries(Collections.singletonList(option), entriesByItem, m_node.getPath());

                updateEntries(entriesToSave);

                m_node.mItems.remove(option);
                setRoot(m_node.getParent() == null);
                setLocked(false);
            }
        }
        return ret;
    }

    @Override
    public boolean removeDirectory(Directory<ArticleItem> article, String preset)
    {
        boolean ret;
        if (!locked)
        {
            Directory node = tree.findNode(article);
            if (node != null && node.getParent() instanceof FavoritesManagerBase.BucketDirectory)
            {
                // The whole directory goes away when no preset is given, when the node has one
                // dictionary id or fewer, or when it lacks the preset; in every other case only
                // the preset is stripped from it.
                if (preset == null || node.getListDictId().size() <= 1 || !node.hasDictId(preset))
                {
                    removeRecursively(node);
                    // collect directories of the removed subtree
                    List<FavoriteDirectory> directories = collectDirectories(node);
                    // update db
                    FavoritesDatabase database = getDatabase();

                    // The matching records are deleted and the list is reloaded inside the call
                    // chain; failures are printed and rethrown as an IOException.
                    f.a.b.a(() ->
                    {
                        try
                        {
                            synchronized (this.directories)
                            {
                                database.getDao().deleteDirectories(directories);
                                this.directories.clear();
                                this.directories.addAll(database.getDao().getDirectories());
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            throw new IOException("saveRootDirectoryStructure not saved");
                        }
                    }).h(f.a.a0.a.c)
                            .d();

                    ((FavoritesManagerBase.BucketDirectory) node.getParent()).mChildList.remove(node);
                }
                else
                {
                    node.removeDictId(preset);
                    // remove from directories
                    synchronized (this.directories)
                    {
                        for (FavoriteDirectory directory : this.directories)
                            if (directory.parent.equals(node.getParent().getPath()) &&
                                    directory.name.equals(node.getName()))
                            {
                                // Only the first pair with the preset is removed from each
                                // matching record; the break ends the loop before the list is
                                // iterated again after the removal.
                                if (directory.containsDictId(preset))
                                {
                                    for (Pair<String, Long> item : directory.dictIds)
                                    {
                                        if (item.first.equals(preset))
                                        {
                                            directory.dictIds.remove(item);
                                            break;
                                        }
                                    }
                                }
                            }
                    }

                    f.a.b.a(this::saveDirectoryStructure)
                            .h(f.a.a0.a.c)
                            .d();
                    // remove the dict id from child directories
                    int index = 0;
                    // The recursive call may remove the child at index, which shifts the next
                    // child into that slot, so index advances only when the child count is
                    // unchanged. For example, with children [X, Y] where X holds only the preset,
                    // X is removed and Y is then checked at index 0.
                    while (node.getChildList().size() > index)
                    {
                        int childCount = node.getChildList().size();
                        if (((Directory) node.getChildList().get(index)).hasDictId(preset))
                        {
                            removeDirectory((Directory) node.getChildList().get(index), preset);
                        }
                        if (node.getChildList().size() == childCount)
                        {
                            index++;
                        }
                    }
                    // After the tree is pruned, this node's items of the stripped dictionary are
                    // removed and their rows deleted.
                    List<ArticleItem> temp = node.getItems();
                    List<ArticleItem> itemsToRemove = new ArrayList<>();
                    for (ArticleItem item : temp)
                    {
                        if (item.dictId.value.equals(preset))
                        {
                            itemsToRemove.add(item);
                        }
                    }
                    removeItemsFromDirectory(itemsToRemove, node);
                }
            }
            // true is returned whenever the manager is unlocked, even when the node was not found
            // or has no BucketDirectory parent and nothing changed.
            saveTree();
            ret = true;
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    public final void updateEntries(List<FavoriteEntry> itemsToSave)
    {
        f.a.b.a(() ->
        {
            synchronized (entriesByItem)
            {
                // Rows are deleted before the map is cleaned. The map lock keeps the database and
                // entriesByItem changing together.
                getDatabase().getDao().deleteEntries(itemsToSave);

                List<ArticleItem> itemsToRemove = new ArrayList<>();
                for (Map.Entry<ArticleItem, List<FavoriteEntry>> mapRecord : entriesByItem.entrySet())
                {
                    if (itemsToSave.size() == 0)
                    {
                        // The argument list is emptied as entries are matched, so the scan stops
                        // once every entry has been found.
                        break;
                    }
                    for (Iterator<FavoriteEntry> itSave = itemsToSave.iterator(); itSave.hasNext(); )
                    {
                        FavoriteEntry entryRecord = itSave.next();
                        // FavoriteEntry does not override equals, so an entry is removed only when
                        // the list holds that very instance, such as one returned by
                        // createEntries.
                        if (mapRecord.getValue().remove(entryRecord))
                        {
                            if (mapRecord.getValue().size() == 0)
                            {
                                itemsToRemove.add(mapRecord.getKey());
                            }
                            itSave.remove();
                        }
                    }
                }
                // Items left with no entries are removed after the iteration, not during it, so
                // the entry set is not changed while it is being iterated.
                for (ArticleItem item : itemsToRemove)
                {
                    entriesByItem.remove(item);
                }
            }
        }).h(f.a.a0.a.c)
                .c(f.a.u.a.a.b())
                .f(
                        new f.a.z.a()
                        {
                            @Override
                            public void a(Throwable e)
                            {
                                // The error callback and the completion callback both unlock the
                                // manager.
                                BaseDBFavoritesManager.this.setLocked(false);
                            }

                            @Override
                            public void b()
                            {
                                BaseDBFavoritesManager.this.setLocked(false);
                            }
                        });
    }

    public boolean removeItemsFromDirectory(List<ArticleItem> items, Directory<ArticleItem> dirNode)
    {
        Directory m_node = tree.findNode(dirNode);

        boolean ret = false;
        // Returns true only if the node exists, at least one of the items is in it, and the
        // manager is unlocked.
        if (m_node != null)
        {
            for (ArticleItem item : items)
            {
                if (m_node.hasItem(item))
                {
                    ret = true;
                    break;
                }
            }
        }
        ret = !locked && ret;

        if (ret)
        {
            synchronized (entriesByItem)
            {
                setLocked(true);
                // Entries are made for every given item, including items not in this node;
                // updateEntries then deletes all of them.
                List<FavoriteEntry> entriesToSave = FavoriteEntry.
                        createEntries(items, entriesByItem, m_node.getPath());

                updateEntries(entriesToSave);

                m_node.mItems.removeAll(items);
                setRoot(m_node.getParent() == null);
                setLocked(false);
            }
        }
        return ret;
    }

    /**
     * Load items.
     */
    @Override
    public void loadItems()
    {
        boolean contained = false;
        // Nothing is loaded when no dictionaries are present or while the manager is locked.
        if (this.dictionary.getWords().size() != 0 && !locked)
        {
            for (SyncSource item : this.syncables)
            {
                if (item != null && item.isAvailable())
                {
                    contained = true;
                    break;
                }
            }
            if (contained)
            {
                // Only the first available source is used; the break after the try ends the loop
                // whether or not the sync started.
                for (Iterator<SyncSource> iter = this.syncables.iterator(); iter.hasNext(); )
                {
                    SyncSource current = iter.next();
                    if (current != null && current.isAvailable())
                    {
                        try
                        {
                            this.setLocked(true);
                            // A result from the sync goes to onSyncComplete, and an error prints
                            // its stack trace and unlocks; the source also gets this manager as
                            // its listener.
                            syncSubscription = current
                                    .startSync()
                                    .p(f.a.u.a.a.b())
                                    .q(this::onSyncComplete,
                                            throwable ->
                                            {
                                                throwable.printStackTrace();
                                                this.setLocked(false);
                                            },
                                            f.a.y.b.a.c, f.a.y.b.a.d);
                            current.setListener(this);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            // A source whose sync fails to start is removed from syncables.
                            // loadItems is then called again, which tries the next available
                            // source or falls back to preloaded favorites once none is left.
                            iter.remove();
                            if (syncSubscription != null && !syncSubscription.i())
                            {
                                syncSubscription.f();
                            }
                            syncSubscription = null;
                            this.setLocked(false);
                            this.loadItems();
                        }
                        break;
                    }
                }
            }
            else
            {
                this.setLocked(true);
                // With no available source, favorites are loaded from the preloaded data inside
                // the call chain, and errors are only printed.
                s single = s.e(this::loadPreloadedFavorites)
                        .j(f.a.a0.a.b_3);
                f.a.x.c_2 onError = (f.a.x.c_2<Throwable>) Throwable::printStackTrace;
                f.a.y.b.b.a(onError, "onError is null");
                new f.a.y.e.e.a<>(single, onError).g(f.a.y.b.a.d, f.a.y.b.a.e_4);
            }
        }
    }

    public final void onSyncComplete(boolean aBoolean)
    {
        // A false result leaves the subscription and the lock untouched; only true disposes the
        // subscription, unlocks and loads again.
        if (aBoolean)
        {
            if (syncSubscription != null && !syncSubscription.i())
            {
                syncSubscription.f();
            }
            syncSubscription = null;
            this.setLocked(false);
            this.loadItems();
        }
    }

    public void restoreEntry(FavoriteEntry entry, ArticleItem item, FavoritesManagerBase.BucketDirectory node)
    {
        FavoritesDatabase database;
        synchronized (entriesByItem)
        {
            database = getDatabase();
            List<FavoriteEntry> entriesToSave =
                    Collections.singletonList(entry);
            Long[] ids;
            // One entry is saved. If the DAO returns ids, the entry gets its id, is registered
            // under the node's path and its item is placed first in the node; if it returns null,
            // memory is not changed.
            ids = database.getDao().saveEntries(entriesToSave);
            if (ids != null)
            {
                entriesToSave.get(0).id = ids[0];
                putEntry(item, entriesToSave.get(0), node.getPath());
                node.mItems.add(0, item);
            }
        }
    }

    /**
     * Returns one pair for each dictionary, each stamped with the time it was added; entries of
     * the same call may differ by a few milliseconds.
     */
    public final List<Pair<String, Long>> buildDictIdPairs()
    {
        List<Pair<String, Long>> add = new ArrayList<>();
        for (Dictionary item : this.dictionary.getWords())
        {
            Dictionary.DictionaryId dictId = item.id;
            add.add(new Pair<>(dictId.value, System.currentTimeMillis()));
        }
        return add;
    }

    public Boolean loadPreloadedFavorites() throws IOException
    {
        // check dictionaries for preloaded favorites
        List<String> ids = new ArrayList<>();
        for (Dictionary dict : this.dictionary.getWords())
        {
            Dictionary.DictionaryId id = dict.id;
            // Dictionaries already listed in predefinedIds are skipped, so their preloaded data is
            // not imported a second time.
            if (!predefinedIds.contains(id.value))
            {
                String entry = id.value;
                boolean contains;
                // check if exist
                getDatabase();
                {
                    // Existing rows for the dictionary, found either by pattern or by dictionary
                    // id, mark it as predefined, and no preloaded data is imported for it.
                    contains = getDatabase().getDao().countByPattern("%" + entry + "%") > 0
                            || getDatabase().getDao().countEntries(entry) > 0 ;
                    if (contains)
                    {
                        addPredefinedIds(Collections.singletonList(entry));
                    }

                }

                if (contains)
                {
                    continue;
                }
                // preload favorites
                PreloadedFavoritesProvider srv = preloader;
                if (srv != null)
                {
                    // load preloaded favorites
                    f.a.y.a.b.a(
                            (f.a.y.d.f_2) srv
                                    .getXmlParsingPreloadFavorites(id)
                                    .b(favoriteEntries -> new FavoritesNode(null, "FAVORITES_SAVE_KEY",
                                            buildDictIdPairs(), favoriteEntries.getChildList(),
                                            favoriteEntries.getItems()).persistTree())
                                    .g(result -> { }, Throwable::printStackTrace));
                    // load preloaded tree
                    f.a.y.a.b.a((f.a.y.d.f_2)
                            preloader.getPreloadedFavorites(id)
                            .b(given -> savePreloadedFavorite(ids, dict, given))
                            .g(result -> { }, Throwable::printStackTrace)
                    );
                }
            }
        }

        // Records whatever ids the preloaded-tree callbacks have added by this point.
        addPredefinedIds(ids);

        FavoritesDatabase database = getDatabase();
        try
        {
            // Saves the directory records, including any appended by persistTree, and reloads them
            // with their database ids; failures become an IOException.
            synchronized (directories)
            {
                database.getDao().saveDirectories(directories);
                directories.clear();
                directories.addAll(database.getDao().getDirectories());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("saveRootDirectoryStructure not saved");
        }
        // Directory changes are observed only while at least one dictionary exists.
        if (this.dictionary.getWords().size() != 0)
        {
            getDatabase().getDao().observeDirectories()
                    .f(f.a.a0.a.c)
                    .c(f.a.u.a.a.b())
                    .d(new DirectoriesSubscriber(this));
        }
        return Boolean.TRUE;
    }

    public void savePreloadedFavorite(List<String> ids, Dictionary dict, Directory node) {
        // A transient root named "FAVORITES_SAVE_KEY" with every dictionary id writes the
        // preloaded items and appends records for the preloaded directories.
        new FavoritesNode(null, "FAVORITES_SAVE_KEY", buildDictIdPairs(), node.getChildList(), node.getItems()).persistTree();
        ids.add(dict.id.value);
    }

    public void updateEntryValues(List<FavoriteEntry> entriesToSave)
    {
        synchronized (entriesByItem)
        {
            FavoritesDatabase database = getDatabase();
            // Saves the changed rows, then copies each saved entry's dictId onto the in-memory
            // entry with the same id. Matched entries are removed from the argument list, and the
            // loop stops once it is empty.
            database.getDao().saveEntries(entriesToSave);
            for (Map.Entry<ArticleItem, List<FavoriteEntry>> entry : entriesByItem.entrySet())
            {
                if (entriesToSave.size() == 0)
                {
                    break;
                }
                for (Iterator<FavoriteEntry> itSave =
                     entriesToSave.iterator(); itSave.hasNext(); )
                {
                    FavoriteEntry toSave = itSave.next();
                    for (FavoriteEntry recorded : entry.getValue())
                    {
                        if (recorded.id.equals(toSave.id))
                        {
                            recorded.dictId = toSave.dictId;
                            itSave.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void putEntry(ArticleItem item, FavoriteEntry entry, String directory)
    {
        synchronized (entriesByItem)
        {
            // If the item already has an entry for this directory path, only that entry's id is
            // replaced and the other fields of the passed entry are dropped; otherwise the entry
            // is added.
            if (entriesByItem.get(item) != null)
            {
                List<FavoriteEntry> saveList = entriesByItem.get(item);
                boolean replaced = false;
                for (FavoriteEntry iSave : saveList)
                {
                    if (iSave.directory.equals(directory))
                    {
                        iSave.id = entry.id;
                        replaced = true;
                        break;
                    }
                }
                if (!replaced)
                {
                    entriesByItem.get(item).add(entry);
                }
            }
            else
            {
                // A mutable ArrayList is stored so that later calls can add entries for other
                // directories.
                entriesByItem.put(item, new ArrayList<>(Collections.singletonList(entry)));
            }
        }
    }

    public final void addPredefinedIds(List<String> ids)
    {
        try
        {
            // The ids are appended to predefinedIds, and the whole list is saved under
            // "LOAD_PREDEFINED_FAVORITES_KEY"; settings errors are printed and do not stop the
            // caller.
            predefinedIds.addAll(ids);
            settingsManager.save("LOAD_PREDEFINED_FAVORITES_KEY", predefinedIds.toArray(new String[0]), true);
        }
        catch (ManagerInitException | WrongTypeException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void migrateFavorites(List<SyncDirectory> data, List<SyncEntry> bucket) throws IOException
    {
        // Sync directories are turned into directory records, with the parent taken from
        // parentPath and dictIds reused as the same list.
        List<FavoriteDirectory> favoriteDirectories = new ArrayList<>();
        for (SyncDirectory directory : data)
        {
            FavoriteDirectory dir = new FavoriteDirectory();
            dir.name = directory.name;
            dir.dictIds = directory.dictIds;
            dir.parent = directory.parentPath;
            favoriteDirectories.add(dir);
        }

        List<FavoriteEntry> newBucketList = new ArrayList<>();
        for (SyncEntry entry : bucket)
        {
            FavoriteEntry newEntry = new FavoriteEntry();
            newEntry.entryId = entry.entryId;
            newEntry.directory = entry.directory;
            newEntry.dictId = entry.dictId;
            newEntry.time = entry.time;
            newEntry.presetIdList = entry.presetIdList;
            newBucketList.add(newEntry);
        }
        // save favorites to database
        FavoritesDatabase favoritesDatabase = getDatabase();
        try
        {
            // Directories are saved before entries; either failure is reported as an IOException.
            // The in-memory directories and entriesByItem are not changed by this method.
            favoritesDatabase.getDao().saveDirectories(favoriteDirectories);
            favoritesDatabase.getDao().saveEntries(newBucketList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Migration result not saved");
        }
    }
}
