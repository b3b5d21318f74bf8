/*
 * Shares one writable SQLite database per product among callers by reference counting. acquire
 * opens the database through the helper on the first reference and returns it with a fresh session
 * id. release closes it once every outstanding id has been returned. Session ids come from a
 * static counter and a set shared by all holders, so each id counts only once.
 */
package com.evrivo.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torvibex.container.catalog.Product2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHolder {
  private static Map<Product2, DatabaseHolder> instances = Collections.emptyMap();
  /**
   * Starts at Integer.MIN_VALUE, so ids count upward from the lowest int.
   */
  private static int nextId = Integer.MIN_VALUE;
  /**
   * Ids handed out and not yet released; release ignores any id missing here, so a repeated or
   * unknown id cannot lower the count twice.
   */
  private static final Set<Integer> openIds = new HashSet();
  private SQLiteDatabase database;
  private final SQLiteOpenHelper helper;
  private final AtomicInteger refCount = new AtomicInteger(0);

  private DatabaseHolder(HistoryDatabase historyDatabase) {
    this.helper = historyDatabase;
  }

  private static Integer nextSessionId() {
    Integer id = Integer.valueOf(nextId++);
    openIds.add(id);
    return id;
  }

  // Only the holder of the most recently requested product is kept.
  public static synchronized DatabaseHolder getInstance(Context context, Product2 product) {
    DatabaseHolder holder = instances.get(product);
    if (holder == null) {
      holder = new DatabaseHolder(new HistoryDatabase(context, product));
      instances = Collections.singletonMap(product, holder);
    }
    return holder;
  }

  public synchronized Pair<SQLiteDatabase, Integer> acquire() {
    // Only the step from 0 to 1 opens the database; later callers receive the same instance.
    if (this.refCount.incrementAndGet() == 1) {
      this.database = this.helper.getWritableDatabase();
    }
    return new Pair<>(this.database, nextSessionId());
  }

  public synchronized void release(Integer sessionId)
  {
    // A recorded session id lowers the count. The database closes only when the count reaches 0
    // and it is still open. Any other call does nothing.
    if ((sessionId != null) && (openIds.remove(sessionId)) && (this.refCount.decrementAndGet() == 0) && (this.database != null))
      if (this.database.isOpen()) {
        openIds.remove(sessionId);
        this.database.close();
      }
  }
}
