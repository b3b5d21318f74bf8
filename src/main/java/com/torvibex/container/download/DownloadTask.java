package com.torvibex.container.download;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.container.spell_game.WordStat;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The spelling-game data of a language. A game package of the product is a base whose first list
 * holds the game's words, each with its sound; it is opened with its own engine once downloaded.
 * The Chinese task takes the words of the dictionary's hieroglyph list and speaks them through the
 * dictionary's pinyin sound encoder.
 */
public class DownloadTask {

    /** Plays the game's sounds. */
    public interface SoundPlayer {
        void playText(String text);

        void playSound(int soundIndex);
    }

    private final String language;
    private final CatalogItem item;
    private final boolean chineseTask;
    private JNIEngine engine;
    private Dictionary dictionary;

    /** key: the id of a game item of the product, or a language whose game item is meant. */
    public DownloadTask(String key, Context context, boolean chineseTask) {
        Product2 product = LaunchApplication.getCurrentProduct();
        CatalogItem found = Product2.findItem(product, key);
        item = found != null ? found : Product2.findForLanguage(product, key);
        LanguageSettings settings = LanguageSettings.fromCode(item != null ? item.getLanguage() : key);
        language = settings != null ? settings.code : key;
        this.chineseTask = chineseTask;
    }

    /** The engine code of the language. */
    public String getLanguage() {
        return language;
    }

    /** The downloaded package, or null. */
    public File getFile() {
        return item == null ? null : GameCompatibility.findFile(item);
    }

    /** The engine with the list of the words selected; null without data. */
    private JNIEngine openEngine() {
        if (chineseTask && dictionary == null) {
            dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getMainDictionary();
            int list = dictionary.indexOfAlphabet(JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph);
            engine = list < 0 ? null : dictionary.selectList(list).getEngine();
        } else if (!chineseTask && engine == null && getFile() != null) {
            JNIEngine opened = new JNIEngine();
            try {
                engine = opened.openDictionary(getFile().getPath(), 0, 0);
                engine.setCallback(LaunchApplication.getInstance().getOrCreateSession());
                engine.setCurrentWordList(0);
            } catch (Exception e) {
                Log.e("games", "cannot open " + getFile(), e);
                opened.close();
                engine = null;
            }
        }
        return engine;
    }

    /** Whether the package has a sound for the word. */
    public boolean supports(WordItem word) {
        return openEngine() != null && engine.hasSound(word.getWord());
    }

    /** Null when the language has no data to play. */
    public SoundPlayer getSoundPlayer() {
        if (openEngine() == null) {
            return null;
        }
        return new SoundPlayer() {
            @Override
            public void playText(String text) {
                if (chineseTask) {
                    dictionary.selectList(dictionary.indexOfAlphabet(JNIEngine.AlphabetType.EAlphabet_Chin_Pinyin))
                            .getSecondaryEncoder().playText(text);
                } else {
                    engine.playSoundByText(text);
                }
            }

            @Override
            public void playSound(int soundIndex) {
                engine.playSoundByIndex(soundIndex);
            }
        };
    }

    /**
     * Draws the questions: for each entry of types that many words not drawn before, each with its
     * sound. custom draws from the user's spelling list of the language, else from the words of
     * the package (the Chinese task: of the hieroglyph list).
     */
    public Collection<Pair<String, Integer>> loadQuestions(Activity activity, ArrayList<Integer> types, boolean custom) {
        List<Pair<String, Integer>> words = new ArrayList<Pair<String, Integer>>();
        if (openEngine() == null) {
            return words;
        }
        if (custom) {
            SpellStatistics statistics = new SpellStatistics(activity).open();
            for (WordStat stat : statistics.listByLanguage(language, true)) {
                words.add(new Pair<String, Integer>(stat.word, engine.getSoundIndexByText(stat.word)));
            }
            statistics.close();
        } else {
            for (int i = 0; i < engine.getWordCount(); i++) {
                String word = engine.getWordByIndex(i, 0);
                int sound = engine.getCurrentWordSoundIndex();
                if (chineseTask || sound >= 0) {
                    words.add(new Pair<String, Integer>(word, sound));
                }
            }
        }
        Collections.shuffle(words);
        List<Pair<String, Integer>> questions = new ArrayList<Pair<String, Integer>>();
        for (int count : types) {
            for (int i = 0; i < count && !words.isEmpty(); i++) {
                questions.add(words.remove(0));
            }
        }
        return questions;
    }

    /** Closes the package's engine (the Chinese task uses the dictionary's and leaves it open). */
    public void cancel() {
        if (!chineseTask && engine != null) {
            engine.close();
        }
        engine = null;
        dictionary = null;
    }
}
