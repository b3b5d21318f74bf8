/*
 * Declares the database that the quiz migration reads through QuizMigrationDaoImpl. It has three
 * tables, achievementItems, quizItems and quizParam, each keyed by a nullable INTEGER _id with no
 * foreign keys or indices. f wraps an anonymous callback in a q helper; the callback's a creates
 * the tables plus a master row, b drops them, and g compares every live table with the expected
 * columns. e lists the three table names, and getDao hands out one lazily built DAO. The column
 * lists in a and in g describe the same schema and must be changed together.
 */
package com.galmefen.quiz.migration;

import android.content.Context;

import app.common.quiz.migration.QuizMigrationDaoImpl;

import d.u.g_2;
import d.u.n;
import d.u.p;
import d.u.q;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl extends QuizOldEvrivoMigrationHelper.QuizMigrationDatabase {
    /**
     * Volatile so that the unlocked first read in getDao sees a fully constructed DAO published by
     * another thread; it stays null until getDao is first called.
     */
    public volatile QuizOldEvrivoMigrationHelper.QuizMigrationDao dao;

    /**
     * Returns what configuration.a.a builds from a description holding the context from
     * configuration.b, the name from configuration.c and the q helper created here; a null context
     * throws IllegalArgumentException, but only after the helper has been built.
     */
    @Override // d.u.p
    public d.w.a.c_2 f(g_2 configuration) {
        d.u.q openHelper = new d.u.q(configuration, new q.a(2) {
            @Override 
            public void a(d.w.a.b db) {
                // The column names and types written here must match the maps in g exactly,
                // because g rebuilds the same columns and fails the check on any difference.
                db.execSQL("CREATE TABLE IF NOT EXISTS `achievementItems` (`_id` INTEGER, `achID` INTEGER, `type` INTEGER, `name` TEXT, `received` INTEGER, PRIMARY KEY(`_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `quizItems` (`_id` INTEGER, `blob` BLOB, `global_id` INTEGER, `last_show_time` INTEGER, `list_id` INTEGER, `name` TEXT, `try` INTEGER, `answered` INTEGER, `word_id` INTEGER, PRIMARY KEY(`_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `quizParam` (`_id` INTEGER, `last_day_start` TEXT, `qty_see_full_entry` INTEGER, `qty_day_practise` INTEGER, `quiz_qty` INTEGER, `quiz_row` INTEGER, PRIMARY KEY(`_id`))");
                // The master table gets a single row with the fixed id 42, and INSERT OR REPLACE
                // overwrites that row on a rerun instead of adding a second one; the hash string
                // equals the first string passed to q after the callback.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a73c44504d5254cc73b97524b8470c90')");
            }

            @Override 
            public void b(d.w.a.b db) {
                // Only the three data tables are dropped; room_master_table and its row stay in
                // place.
                db.execSQL("DROP TABLE IF EXISTS `achievementItems`");
                db.execSQL("DROP TABLE IF EXISTS `quizItems`");
                db.execSQL("DROP TABLE IF EXISTS `quizParam`");
                // b, c and d each end with this walk over the enclosing instance's list g; a null
                // g skips it, and the size is read once before the loop starts.
                List<p.b> list = QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        // callbacks do no work here; only a null entry fails
                        if (QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g.get(i) == null) {
                            throw new NullPointerException();
                        }
                    }
                }
            }

            @Override 
            public void c(d.w.a.b db) {
                // c leaves db untouched and only runs the list walk.
                List<p.b> list = QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g.get(i) == null) {
                            throw new NullPointerException();
                        }
                    }
                }
            }

            @Override 
            public void d(d.w.a.b db) {
                // The database is stored in a_4 before n(db) and the list walk run, so a_4 is
                // already set even if either of them throws.
                QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.a_4 = db;
                QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.n(db);
                List<p.b> list = QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (QuizOldEvrivoMigrationHelper_QuizMigrationDatabase_Impl.this.g.get(i) == null) {
                            throw new NullPointerException();
                        }
                    }
                }
            }

            // e ignores db and does nothing.
            @Override 
            public void e(d.w.a.b db) {
            }

            @Override 
            public void f(d.w.a.b db) {
                c.a.b.a.b.A(db);
            }

            @Override 
            public q.b g(d.w.a.b db) {
                // Each expected column passes its name, its type text, false, then 1 for _id and 0
                // for every other column, then null and 1; _id is the only column with 1, which
                // lines up with PRIMARY KEY(`_id`) in a. Each map's capacity equals its column
                // count: 5 here, 9 and 6 for the later tables.
                HashMap<String, d.u.y.b.a> achievementMap = new HashMap<>(5);
                achievementMap.put("_id", new d.u.y.b.a("_id", "INTEGER", false, 1, null, 1));
                achievementMap.put("achID", new d.u.y.b.a("achID", "INTEGER", false, 0, null, 1));
                achievementMap.put("type", new d.u.y.b.a("type", "INTEGER", false, 0, null, 1));
                achievementMap.put("name", new d.u.y.b.a("name", "TEXT", false, 0, null, 1));
                achievementMap.put("received", new d.u.y.b.a("received", "INTEGER", false, 0, null, 1));
                HashSet<d.u.y.b.b_2> achievementForeignKeys = new HashSet<>(0);
                HashSet<d.u.y.b.d_2> achievementIndices = new HashSet<>(0);
                d.u.y.b achievementInfo = new d.u.y.b("achievementItems", achievementMap, achievementForeignKeys, achievementIndices);
                // The live description is read from db and compared with equals, so a single
                // added, removed or retyped column fails the whole table.
                d.u.y.b existingAchievement = d.u.y.b.a(db, "achievementItems");
                if (!achievementInfo.equals(existingAchievement)) {
                    // The first mismatching table returns at once, and later tables go unchecked;
                    // the message names the table and its item class and prints the expected
                    // description above the found one.
                    return new q.b(false, "achievementItems(com.galmefen.quiz.migration.QuizOldEvrivoMigrationHelper.QuizAchievementMigrationDBItem).\n Expected:\n" + achievementInfo + "\n Found:\n" + existingAchievement);
                }
                HashMap<String, d.u.y.b.a> quizItemsMap = new HashMap<>(9);
                quizItemsMap.put("_id", new d.u.y.b.a("_id", "INTEGER", false, 1, null, 1));
                quizItemsMap.put("blob", new d.u.y.b.a("blob", "BLOB", false, 0, null, 1));
                quizItemsMap.put("global_id", new d.u.y.b.a("global_id", "INTEGER", false, 0, null, 1));
                quizItemsMap.put("last_show_time", new d.u.y.b.a("last_show_time", "INTEGER", false, 0, null, 1));
                quizItemsMap.put("list_id", new d.u.y.b.a("list_id", "INTEGER", false, 0, null, 1));
                quizItemsMap.put("name", new d.u.y.b.a("name", "TEXT", false, 0, null, 1));
                quizItemsMap.put("try", new d.u.y.b.a("try", "INTEGER", false, 0, null, 1));
                quizItemsMap.put("answered", new d.u.y.b.a("answered", "INTEGER", false, 0, null, 1));
                quizItemsMap.put("word_id", new d.u.y.b.a("word_id", "INTEGER", false, 0, null, 1));
                HashSet<d.u.y.b.b_2> quizItemsForeignKeys = new HashSet<>(0);
                HashSet<d.u.y.b.d_2> quizItemsIndices = new HashSet<>(0);
                d.u.y.b quizItemsInfo = new d.u.y.b("quizItems", quizItemsMap, quizItemsForeignKeys, quizItemsIndices);
                d.u.y.b quizItemsExisting = d.u.y.b.a(db, "quizItems");
                if (!quizItemsInfo.equals(quizItemsExisting)) {
                    return new q.b(false, "quizItems(com.galmefen.quiz.migration.QuizOldEvrivoMigrationHelper.QuizQuestionMigrationDBItem).\n Expected:\n" + quizItemsInfo + "\n Found:\n" + quizItemsExisting);
                }
                HashMap<String, d.u.y.b.a> quizParamMap = new HashMap<>(6);
                quizParamMap.put("_id", new d.u.y.b.a("_id", "INTEGER", false, 1, null, 1));
                quizParamMap.put("last_day_start", new d.u.y.b.a("last_day_start", "TEXT", false, 0, null, 1));
                quizParamMap.put("qty_see_full_entry", new d.u.y.b.a("qty_see_full_entry", "INTEGER", false, 0, null, 1));
                quizParamMap.put("qty_day_practise", new d.u.y.b.a("qty_day_practise", "INTEGER", false, 0, null, 1));
                quizParamMap.put("quiz_qty", new d.u.y.b.a("quiz_qty", "INTEGER", false, 0, null, 1));
                quizParamMap.put("quiz_row", new d.u.y.b.a("quiz_row", "INTEGER", false, 0, null, 1));
                HashSet<d.u.y.b.b_2> quizParamForeignKeys = new HashSet<>(0);
                HashSet<d.u.y.b.d_2> quizParamIndices = new HashSet<>(0);
                d.u.y.b quizParamInfo = new d.u.y.b("quizParam", quizParamMap, quizParamForeignKeys, quizParamIndices);
                d.u.y.b quizParamExisting = d.u.y.b.a(db, "quizParam");
                if (!quizParamInfo.equals(quizParamExisting)) {
                    return new q.b(false, "quizParam(com.galmefen.quiz.migration.QuizOldEvrivoMigrationHelper.QuizParamMigrationDBItem).\n Expected:\n" + quizParamInfo + "\n Found:\n" + quizParamExisting);
                }
                // Reached only when all three tables compare equal, so the result carries true and
                // no message.
                return new q.b(true, null);
            }
        }, "a73c44504d5254cc73b97524b8470c90", "06fa78669aa8f1a67924e4648be11658");
        Context context = configuration.b;
        String name = configuration.c;
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        return configuration.a.a(new d.w.a.c_2.b(context, name, openHelper, false));
    }

    @Override // d.u.p
    public n e() {
        // Passes empty shadow-table and view maps and the three table names, in the same order
        // that a creates them.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new n(this, shadowTablesMap, viewTables, "achievementItems", "quizItems", "quizParam");
    }

    @Override // d.u.p
    public List<d.u.x.b> h(Map<Class<? extends d.u.x.a>, d.u.x.a> autoMigrationSpecs) {
        // Ignores the given map and returns an empty list of fixed size.
        return Arrays.asList(new d.u.x.b[0]);
    }

    @Override // d.u.p
    public Set<Class<? extends d.u.x.a>> i() {
        // Returns a new empty set on each call.
        return new HashSet();
    }

    @Override // d.u.p
    public Map<Class<?>, List<Class<?>>> j() {
        // The DAO class is the only key and maps to an empty list; a fresh map is built on every
        // call.
        HashMap<Class<?>, List<Class<?>>> typeConvertersMap = new HashMap<>();
        typeConvertersMap.put(QuizOldEvrivoMigrationHelper.QuizMigrationDao.class, Collections.emptyList());
        return typeConvertersMap;
    }

    @Override
    public QuizOldEvrivoMigrationHelper.QuizMigrationDao getDao() {
        QuizOldEvrivoMigrationHelper.QuizMigrationDao quizMigrationDao;
        // Double-checked locking: the fast path reads the volatile field without a lock, and the
        // second check under this stops two threads that both saw null from each building a DAO.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            if (this.dao == null) {
                this.dao = new QuizMigrationDaoImpl(this);
            }
            quizMigrationDao = this.dao;
        }
        return quizMigrationDao;
    }
}
