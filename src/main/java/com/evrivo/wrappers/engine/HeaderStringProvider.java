package com.evrivo.wrappers.engine;

/**
 * Localised header strings of the opened base.
 */
public interface HeaderStringProvider {
    String getHeaderString(int key, int keyInt);
}
