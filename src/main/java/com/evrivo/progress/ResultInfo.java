package com.evrivo.progress;

import com.evrivo.core.LanguageSettings;
import com.evrivo.wrappers.engine.JNIEngine;

/**
 * One sound base. Playing asks its engine to decode the entry; the sound comes back through the
 * engine callback to the session.
 */
public class ResultInfo {
    private final String id;
    private final LanguageSettings language;
    private final JNIEngine engine;

    ResultInfo(String id, LanguageSettings language, JNIEngine engine) {
        this.id = id;
        this.language = language;
        this.engine = engine;
    }

    public LanguageSettings getLanguage() {
        return language;
    }

    public JNIEngine getEngine() {
        return engine;
    }

    /**
     * A negative index plays nothing.
     */
    public void play(int index) {
        if (index >= 0) {
            synchronized (engine) {
                engine.playSoundByIndex(index);
            }
        }
    }

    public void playText(String text) {
        synchronized (engine) {
            engine.playSoundByText(text);
        }
    }

    /**
     * Index of the sound of text, -1 when the base has none; with a language given, also -1 when
     * this base is for another language.
     */
    public int findIndex(LanguageSettings language, String text) {
        if (language != null && language != this.language) {
            return -1;
        }
        synchronized (engine) {
            return engine.getSoundIndexByText(text);
        }
    }

    void close() {
        synchronized (engine) {
            if (engine.isOpened()) {
                engine.close();
            }
        }
    }

    @Override
    public String toString() {
        return "ResultInfo{" + id + ", " + language + "}";
    }
}
