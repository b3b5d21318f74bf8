/*
 * Copies history and favorites rows from an installed companion package's content provider into
 * the local stores, once per product, and records progress in a private preferences file under a
 * per-product "state_" key. startImportIfNeeded reads that key, resolves the package and confirms
 * it publishes the "<package>.data" provider, then queues a DataImporter on a shared single-thread
 * executor. run() imports both tables, marks the product "imported" even if the import threw, and
 * posts updateFlags back to the handler's thread. updateFlags is gated by an "nf_" flag that
 * defaults to true. It refreshes both store caches and fills missing language codes, then clears
 * the flag.
 */
package com.evrivo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LangPair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataImporter
  implements Runnable
{
  /**
   * Created lazily on the first queued import and shared by every instance, so imports run one at
   * a time in submission order.
   */
  private static ExecutorService executor;
  private final Context context;
  private final Product2 dictionary;
  private final SharedPreferences prefs;
  private final String packageName;
  /**
   * Created in the constructor, so it is bound to the looper of the thread that called
   * startImportIfNeeded; run() uses it to get back to that thread.
   */
  private final Handler handler;

  private DataImporter(Context context, Product2 product, String packageName, SharedPreferences prefs) {
    this.context = context;
    this.dictionary = product;
    this.packageName = packageName;
    this.prefs = prefs;
    this.handler = new Handler();
  }

  public static void startImportIfNeeded(Context context) {
    Product2 product = BrandSpecs.getInstance().getCurrentProduct();
    if (product != null && !LaunchApplication.isDemoMode()) {
      // Mode 0 is a private preferences file; run() and updateFlags read and write the same file.
      SharedPreferences prefs = context.getSharedPreferences("difs", 0);
      String prop = prefs.getString(new StringBuilder("state_").append(product.code).toString(), null);
      // Both terminal states skip the work; a null or any other value lets the check run again on
      // the next call.
      if ((!"imported".equals(prop)) && (!"not_installed".equals(prop))) {
        String dicPackName = AppSettings.getInstance().getPackageName(LaunchApplication.getCurrentProduct());
        if (dicPackName == null) {
          // No package is known for the product, so it is marked not installed and later calls
          // return early.
          prefs.edit().putString(new StringBuilder("state_").append(product.code).toString(), "not_installed").apply();
        } else {
          PackageInfo pInfo;
          try {
            PackageManager pm = context.getPackageManager();
            // Flag 8 is PackageManager.GET_PROVIDERS, which fills pInfo.providers for the search
            // below.
            pInfo = pm.getPackageInfo(dicPackName, 8);
          } catch (PackageManager.NameNotFoundException e) {
            prefs.edit().putString(new StringBuilder("state_").append(product.code).toString(), "not_installed").apply();
            return;
          }

          // If the package has no providers or none with the expected authority, nothing is
          // written, so the whole check repeats on later calls.
          if (pInfo.providers != null) {
            boolean contains = false;
            ProviderInfo[] providers = pInfo.providers;
            int count = providers.length;
            for (int index = 0; index < count; index++) {
              ProviderInfo providerInfo = providers[index];
              // For example, a package named a.b must expose authority a.b.data; importTable
              // builds its URIs from the same pattern.
              if ("%package_name%.data".replace("%package_name%", dicPackName).equals(providerInfo.authority)) {
                contains = true;
                break;
              }
            }

            if (contains) {
              if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
              }
              DataImporter dataImporter = new DataImporter(context, product, dicPackName, prefs);
              executor.submit(dataImporter);
            }
          }
        }
      }
    }
  }

  public static void updateFlags(Context context, DictionaryManager dm) {
    Product2 product = BrandSpecs.getInstance().getCurrentProduct();
    if (!LaunchApplication.isDemoMode()) {
      SharedPreferences prefs = context.getSharedPreferences("difs", 0);
      // Runs only after an import has finished and while the nf_ flag is unset or true. The flag
      // is cleared last, so an exception before that point leaves it set and the work is retried
      // on a later call.
      if ("imported".equals(prefs.getString(new StringBuilder("state_").append(product.code).toString(), null)) && (prefs.getBoolean(new StringBuilder("nf_").append(product.code).toString(), true)))
        try {
          HistoryStore.refreshCache(context, dm, true);
          FavoritesStore.refreshCache(context, dm, true);

          HistoryStore histStore = new HistoryStore(context);
          updateLanguages(histStore, dm);
          FavoritesStore favStore = new FavoritesStore(context);
          updateLanguages(favStore, dm);
          prefs.edit().putBoolean(new StringBuilder("nf_").append(product.code).toString(), false).apply();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }
  }

  /**
   * Fills the language column of non-folder rows that have none. With one dictionary, every such
   * row gets the first language of the current pair. Otherwise, rows with list 0 get the first
   * language of pair 0 and all remaining rows get its second language. The list 0 update must run
   * first, because the broader second update would otherwise claim those rows too.
   */
  private static void updateLanguages(WordListStore storeImpl, DictionaryManager dm) {
    storeImpl.open();
    try {
      // One value set is reused: the second put overwrites the language before the second update
      // runs.
      ContentValues cv = new ContentValues(1);
      int numChanged = 0;
      if (dm.getDictionaryIndexes().size() == 1) {
        LangPair currentLangPair = dm.getCurrentDictionary().getCurrentLangPair();
        cv.put("language", currentLangPair.getFirst().getCode());
        numChanged = storeImpl.updateValues(cv, "language IS NULL AND folder_flag=0");
      } else {
        LangPair defaultLangPair = dm.getCurrentDictionary().getLangPair(0);
        cv.put("language", defaultLangPair.getFirst().getCode());
        numChanged = storeImpl.updateValues(cv, "language IS NULL AND list = 0 AND folder_flag=0");
        cv.put("language", defaultLangPair.getSecond().getCode());
        numChanged += storeImpl.updateValues(cv, "language IS NULL AND folder_flag=0");
      }
      // numChanged holds the total count from the update calls.
      if (numChanged > 0)
        storeImpl.invalidateCache();
    } finally {
      // Close errors are swallowed so they do not replace an exception thrown by the updates.
      try {
        storeImpl.close();
      } catch (Exception ignored) {}
    }
  }

  private void importTable(String path, WordListStore database) {
    database.open();

    Cursor c = null;
    try {
      c = context.getContentResolver().query(
          Uri.parse("content://" +
              "%package_name%.data".replace("%package_name%", packageName) +
              "/" + path), null, null, null, null);
      if (c != null) {
        database.importCursor(c);
      }
    }
    finally {
      // The store is closed before the cursor, and each close is wrapped so that one failure does
      // not skip the other.
      try {
        database.close();
      } catch (Exception ignored) {}
      if (c != null)
        try {
          c.close();
        } catch (Exception ignored) {}
    }
  }

  @Override
  public void run() {
    // Both imports share one try block, so a failure in history also skips favorites.
    try {
      importTable("history", new HistoryStore(context));
      importTable("favorites", new FavoritesStore(context));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Written even after an exception, so a failed import is not attempted again.
    prefs.edit().putString(new StringBuilder("state_").append(dictionary.code).toString(), "imported").apply();
    handler.post(new Runnable() {
      @Override
      public void run() {
        // updateFlags needs the session's dictionaries, so it runs only when the session is ready.
        if (LaunchApplication.getInstance().getOrCreateSession().isReady())
          DataImporter.updateFlags(context, LaunchApplication.getInstance().getOrCreateSession().getDictionaries());
      }
    });
  }
}
