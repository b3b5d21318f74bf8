/*
 * Host callback that writes favourite words and folders into the favourites store during an import
 * and reports progress to the settings helper on the main thread. The expected order is beginInit,
 * which opens the store and starts a database transaction, then setTotalCount and the add calls,
 * then finishInit, which commits only on success, closes the store and posts the result. When the
 * brand skips store preparation, none of the open, transaction or close steps happen. Each add
 * call checks the current thread's interrupt flag and throws to abort. A successful finish records
 * a per-dictionary flag in shared preferences.
 */
package com.evrivo.branding.favourites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.BrandSpecs.HostCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.FavoritesStore;

import java.util.ArrayList;
import java.util.List;

public class FavouritesInitializer implements HostCallbacks {

    /**
     * Stays Integer.MIN_VALUE until setTotalCount is called, and that is the total onProgress
     * receives before then.
     */
    private int total = Integer.MIN_VALUE;
    /**
     * Incremented on the calling thread but read when the posted runnable runs, so a report may
     * show a higher count than when it was posted.
     */
    private int processed = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final FavoritesStore store;
    private final FavouriteList listener;
    private final Dictionary dictionary;
    private final Context context;

    public FavouritesInitializer(Context context, Dictionary dictionary) {
        store = new FavoritesStore(context);
        this.dictionary = dictionary;
        this.context = context;
        listener = BrandSpecs.getInstance().getSettingsHelper();
    }

    private String dictionaryKey() {
        // The four-character form of the packed dictionary id; it becomes the suffix of the
        // preferences key.
        return DictionaryUtils.unpackFourChars(getDictionary().getDictId());
    }

    // Progress is reported on the main thread once every 20 items
    private void reportProgress() {
        // Post-increment, so a report is posted at counts 0, 20, 40 and so on: the 1st, 21st and
        // 41st items.
        if (processed++ % 20 == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(processed, total);
                }
            });
        }
    }

    @Override
    public void beginInit() {
        if (!BrandSpecs.getInstance().skipFavouritesStorePreparation()) {
            store.open();
            // Every store write until finishInit goes into this one transaction.
            store.getDatabase().beginTransaction();
        }
    }

    @Override
    public void setTotalCount(int count) {
        total = count;
    }

    /**
     * Failures are printed and become false; the add methods ignore this result and still return
     * true, so a failed write does not stop the import.
     */
    protected boolean runRequest(ItemRequest request) {
        boolean result = false;
        try {
            if (request.word != null) {
                result = store.addWordToFolder(request.word, request.folder);
            } else {
                result = store.createFolder(request.folderName, request.folder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean addFavouriteWord(WordItem wordItem, List<String> folder) {
        // The interrupt flag is only read, not cleared; the transaction begun in beginInit stays
        // open until finishInit runs.
        if (Thread.currentThread().isInterrupted()) {
            throw new HostCallbacks.CallbackException("Initializing favorites canceled");
        }
        // Copies the folder path into a new list, so later changes by the caller do not reach the
        // request; a null folder throws here.
        runRequest(new ItemRequest(wordItem, new ArrayList<>(folder)));
        reportProgress();
        return true;
    }

    @Override
    public boolean addFavouriteFolder(String folderName, List<String> folder) {
        if (Thread.currentThread().isInterrupted()) {
            throw new HostCallbacks.CallbackException("Initializing favorites canceled");
        }
        runRequest(new ItemRequest(folderName, new ArrayList<>(folder)));
        reportProgress();
        return true;
    }

    @Override
    public void finishInit(final boolean success) {
        // The transaction ends on the thread that began it; only success commits the writes.
        if (!BrandSpecs.getInstance().skipFavouritesStorePreparation()) {
            if (success) {
                store.getDatabase().setTransactionSuccessful();
            }
            store.getDatabase().endTransaction();
            store.close();
        }
        // Handler messages run in order, so onFinished comes after any progress posts already
        // queued.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("shdd", hashCode() + "|\tfinishInitFavourites ok:" + success);
                if (success) {
                    // The key is ALREADY_INITIALIZED followed by the dictionary key, so each
                    // dictionary has its own flag; mode 0 is private.
                    context.getSharedPreferences("INIT_FAVS_PREFS", 0).edit().putBoolean("ALREADY_INITIALIZED" + dictionaryKey(), true).apply();
                }
                listener.onFinished(success);
            }
        });
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * Either a word request (word set, folderName null) or a folder-creation request (folderName
     * set, word null); runRequest chooses between them by checking whether word is null.
     */
    public static class ItemRequest {
        public final List<String> folder;
        public final WordItem word;

        public final String folderName;

        ItemRequest(WordItem item, List<String> folder) {
            this.folder = folder;
            this.word = item;
            this.folderName = null;
        }

        /**
         * The first argument becomes folderName and the second becomes the folder path.
         */
        ItemRequest(String folder, List<String> name) {
            this.folderName = folder;
            this.folder = name;
            this.word = null;
        }

        @Override
        public String toString() {
            StringBuilder folderString = new StringBuilder();

            if (this.word != null) {
                folderString.append(" word:").append(this.word.getWord());
            }
            if (this.folderName != null) {
                folderString.append(" folderName:").append(this.folderName);
            }
            if (this.folder != null) {
                folderString.append(" folder:");
                for (String folder : this.folder) {
                    folderString.append(folder).append(" >> ");
                }
            }
            // For example, a word request prints as "PFI [hash] word:w folder:a >> b >> ".
            return "PFI [" + hashCode() + "]" + folderString.toString();
        }
    }
}
