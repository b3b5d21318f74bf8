package com.evrivo.jni.engine.types;

/**
 * Sub-word state of an entry: 0 none, 1 no sub-words, 2 has sub-words, -1 the list is not loaded.
 */
public final class SubwordsState {

    private SubwordsState() {
    }

    /**
     * Only -1 (list not loaded) and other negative error codes are invalid.
     */
    public static boolean isValid(int state) {
        return state >= 0 && state <= 2;
    }
}
