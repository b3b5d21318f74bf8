/*
 * Base for stored list entries, holding key, language and a time kept in milliseconds; subclasses
 * report whether they are a word or a folder.
 */
package com.evrivo.core.db;

public abstract class Entry {

    public enum EntryType { Word, Folder }
    private final long time;
    final String key, language;

    Entry(String key, String language, long time) {
        this.key = key;
        this.language = language;
        this.time = normalizeTime(time);
    }

    // Values below 9E9 are taken as seconds and converted to milliseconds.
    private long normalizeTime(long time) {
        // For example, 1500000000 becomes 1500000000000, while a value already in milliseconds is
        // returned unchanged.
        if(time < 9E9)
            return time * 1000;
        return time;
    }

    public abstract EntryType getType();

    public String getLanguage() { return language; }

    public long getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }
}
