package com.evrivo.jni.engine;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Address of a picture in an external picture base: the base id, the list of that base and the
 * word whose entry holds the picture. getKey() is the URL form; parse(String) reads it back.
 */
public class TMetadataExtKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Picture base id, as the lower-cased key of DictionaryManager.getMetadataSources().
     */
    public final String a;
    public final int listIndex;
    public final String word;

    public TMetadataExtKey(String a, int listIndex, String word) {
        this.a = a;
        this.listIndex = listIndex;
        this.word = word;
    }

    /**
     * Gives null for a key that is not of the form base/list/word.
     */
    public static TMetadataExtKey parse(String key) {
        if (key == null) {
            return null;
        }
        String[] parts = key.split("/", 3);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new TMetadataExtKey(Uri.decode(parts[0]), Integer.parseInt(parts[1]), Uri.decode(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getKey() {
        return Uri.encode(a) + "/" + listIndex + "/" + Uri.encode(word);
    }

    /**
     * File-name form of the key.
     */
    public String getId() {
        return a + "_" + listIndex + "_" + Uri.encode(word);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TMetadataExtKey)) {
            return false;
        }
        TMetadataExtKey other = (TMetadataExtKey) o;
        return listIndex == other.listIndex && TextUtils.equals(a, other.a) && TextUtils.equals(word, other.word);
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
