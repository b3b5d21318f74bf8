package com.evrivo.jni.engine.types;

/**
 * Word types as Dictionary.getWordType reports them: the entry's category number, or a negative
 * value for a position that holds no entry.
 */
public final class WordTypes {

    private WordTypes() {
    }

    /**
     * A position without an entry has no location in any list.
     */
    public static boolean isExcluded(int wordType) {
        return wordType < 0;
    }
}
