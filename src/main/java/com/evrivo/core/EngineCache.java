package com.evrivo.core;

import com.evrivo.wrappers.engine.JNIEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Engines of the extra bases opened by DictionaryProvider, kept open for the whole session.
 */
public final class EngineCache {
    private static final Map<String, JNIEngine> engines = new HashMap<String, JNIEngine>();

    private EngineCache() {
    }

    static synchronized JNIEngine get(String baseId) {
        return engines.get(baseId);
    }

    static synchronized void put(String baseId, JNIEngine engine) {
        engines.put(baseId, engine);
    }

    /**
     * Closes and drops every cached engine; called when the session closes.
     */
    public static synchronized void clear() {
        for (JNIEngine engine : engines.values()) {
            if (engine.isOpened()) {
                engine.close();
            }
        }
        engines.clear();
    }
}
