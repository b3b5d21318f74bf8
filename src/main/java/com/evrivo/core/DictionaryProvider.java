package com.evrivo.core;

import android.content.Context;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens further dictionary bases of the current product by their base id, each in its own engine
 * (kept in EngineCache).
 */
public class DictionaryProvider {
    private final Context context;
    private final DictionaryManager manager;
    private final Map<String, Dictionary> dictionaries = new HashMap<String, Dictionary>();

    public DictionaryProvider(Context context, DictionaryManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Null when the product has no such base or it cannot be opened.
     */
    public synchronized Dictionary getDictionary(String id) {
        Dictionary dictionary = dictionaries.get(id);
        if (dictionary == null) {
            JNIEngine engine = EngineCache.get(id);
            if (engine == null || !engine.isOpened()) {
                engine = new JNIEngine();
                try {
                    if (!Installer.openEngine(context, LaunchApplication.getCurrentProduct(), true, id, engine)) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
                EngineCache.put(id, engine);
            }
            dictionary = new Dictionary(context, engine, null, manager, id);
            dictionaries.put(id, dictionary);
        }
        return dictionary;
    }

    public synchronized void release() {
        dictionaries.clear();
    }
}
