// Stand-in for the external morphology module (native word-form analyser); not rebuilt.
package com.evrivo.morphology.jni;

import java.io.File;

/**
 * A morphology module opened from its data file (or a range of it). The dictionary engine receives
 * it in its word-form calls; null there means no module.
 */
public class Native {

    private Native() {
    }

    /**
     * Null when the data file cannot be read.
     */
    public static Native open(File file, long offset, long length) {
        return file.isFile() && file.canRead() ? new Native() : null;
    }
}
