package com.evrivo.progress;

import android.content.Context;

import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sound bases of the session, one per language, each open in its own engine. The engines hand
 * the decoded sound to the session, which plays it.
 */
public class ProgressListener {
    private final DictionaryManager2 session;
    private final List<ResultInfo> sources = new ArrayList<ResultInfo>();

    public ProgressListener(Context context, DictionaryManager2 session) {
        this.session = session;
    }

    /**
     * Opens the sound base at offset and length in file (0, 0: the whole file) for the language.
     * A language that already has a base, an unknown language or a base the engine cannot open
     * is skipped.
     */
    public synchronized void addSource(String isoLanguage, String id, File file, long offset, long length) {
        LanguageSettings language = LanguageSettings.fromCode(isoLanguage);
        if (language == null || forLanguage(language.getId()) != null) {
            return;
        }
        JNIEngine engine = new JNIEngine();
        try {
            engine.openDictionary(file.getAbsolutePath(), offset, length);
        } catch (Exception e) {
            engine.close();
            return;
        }
        engine.setCallback(session);
        sources.add(new ResultInfo(id, language, engine));
    }

    /**
     * The sound base of the language given as packed id; null when there is none.
     */
    public synchronized ResultInfo forLanguage(int packedLanguage) {
        for (ResultInfo source : sources) {
            if (source.getLanguage().getId() == packedLanguage) {
                return source;
            }
        }
        return null;
    }

    /**
     * The index-th sound base added; null when there are fewer.
     */
    public synchronized ResultInfo forIndex(int index) {
        return index >= 0 && index < sources.size() ? sources.get(index) : null;
    }

    public synchronized void release() {
        for (ResultInfo source : sources) {
            source.close();
        }
        sources.clear();
    }
}
