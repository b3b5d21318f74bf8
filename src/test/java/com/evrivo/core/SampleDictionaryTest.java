/*
 * Robolectric tests of lookups and searches on the sample dictionary. The @Before step installs
 * the sample through SampleDictionary, requires the session's initEngine to report no error, and
 * keeps the default dictionary. search starts an asynchronous SearchTask, pumps the main looper
 * until the task reports a code, and then reads the headwords of the dictionary's current list.
 */
package com.evrivo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrivo.input.InputType;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sample base opened as the app opens its dictionary (Installer, JNIEngine, Dictionary) and searched. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class SampleDictionaryTest {

    private Dictionary dictionary;

    @Before
    public void openSample() throws Exception {
        SampleDictionary.install();
        DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        dictionary = session.getDefaultDictionary();
    }

    /** Runs a search as Dictionary's search worker runs it; the headwords of the result list. */
    private List<String> search(InputType type, int list, String text) throws InterruptedException {
        // MIN_VALUE marks "no answer yet" and -2 marks onError. A one-element array lets the
        // anonymous task write the result that this method then reads.
        final int[] result = {Integer.MIN_VALUE};
        dictionary.startSearch(new Dictionary.AsyncSearch.SearchTask(type, list, text) {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(int code) {
                result[0] = code;
            }

            @Override
            public void onError() {
                result[0] = -2;
            }
        });
        // Waits at most about 5 s (500 rounds of 10 ms). Idling the looper lets the task callbacks
        // the worker posts run on the main thread.
        for (int i = 0; i < 500 && result[0] == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Also fails on a timeout (MIN_VALUE) or an error (-2), not only on a non-zero search
        // code.
        assertEquals(0, result[0]);
        List<String> words = new ArrayList<>();
        // The search replaces the dictionary's current list, so its entries are the matches in
        // list order.
        for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
            words.add(dictionary.getHeadword(i));
        }
        return words;
    }

    @Test
    public void findsWordsByTextInBothDirections() {
        assertEquals("house", dictionary.selectList(0).lookupWordItem("house", -1, false).getText());
        assertEquals("Haus", dictionary.selectList(1).lookupWordItem("Haus", -1, false).getText());
        // without case and accents, as the lists are compared
        assertEquals("Käse", dictionary.selectList(1).lookupWordItem("kase", -1, false).getText());
        // A word that is not in the list gives -1.
        assertEquals(-1, dictionary.selectList(0).findWordPosition("hors"));
    }

    @Test
    public void wildcardSearchFindsWordsInBothDirections() throws Exception {
        // in the list's order: the top-level words, then those in the folders
        assertEquals(Arrays.asList("house", "horse"), search(InputType.WILDCARD, 0, "h*e"));
        assertEquals(Arrays.asList("gehen", "laufen", "machen", "schreiben", "sehen"), search(InputType.WILDCARD, 1, "*en"));
        assertEquals(Arrays.asList("ging", "Kind"), search(InputType.WILDCARD, 1, "?in?"));
    }

    @Test
    public void similarAndAnagramSearches() throws Exception {
        assertEquals(Arrays.asList("house"), search(InputType.SIMILAR, 0, "hause"));
        // the words inside the folders count too
        assertEquals(Arrays.asList("cat"), search(InputType.ANAGRAM, 0, "tac"));
        // A search with no match still reports code 0, with an empty list.
        assertTrue(search(InputType.ANAGRAM, 1, "xyz").isEmpty());
    }
}
