/*
 * Plays word sounds fetched over HTTP from a LocalServer that is started once for the class, and
 * checks the bytes that reach the Robolectric AudioTrack. Before each test, the catalogue
 * preferences point PREF_SERVER_URL at the server, a words screen opens on the sample dictionary,
 * and an audio listener collects every written buffer into played. Tests either call
 * ExternalSoundHelper.open directly or follow an article's sound link. They then compare played
 * with a file under stubs/data, or check that a missing sound yields a toast and no audio.
 */
package com.evrivo.sound.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.evrivo.core.WordItem;
import com.evrivo.external.sound.ExternalSoundHelper;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.TranslationFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import localserver.LocalServer;

/** The sound of a word of another dictionary, from the online-sound server stand-in (stubs/data/&lt;word&gt;.wav). */
@RunWith(RobolectricTestRunner.class)
public class OnlineSoundTest {
    /**
     * Shared by all tests of the class: it is started in startServer and stopped in stopServer, so
     * each test changes only preferences, never the server.
     */
    private static LocalServer server;
    /**
     * Receives every buffer written to an AudioTrack during one test; JUnit makes a new test
     * object per method, so its size starts at zero in each test.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private FragmentActivity words;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void sampleOpen() throws Exception {
        // Written with commit, which stores synchronously, before the screen is launched on the
        // next line.
        PrefsFile.getPrefs(RuntimeEnvironment.getApplication(), PrefsFile.Catalog).edit()
                .putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
        words = (FragmentActivity) Launcher.launchWithSample();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    @Test
    public void theSoundServersSoundReachesThePlayer() throws Exception {
        ExternalSoundHelper.open(words, 0, "ENDE", "hello");
        Launcher.assertPlayed(played, "stubs/data/hello.wav");
    }

    @Test
    public void aSoundTheServerLacksIsReported() throws Exception {
        ExternalSoundHelper.open(words, 0, "ENDE", "nothing");
        // The failure is reported asynchronously, so idleUntil waits for a first toast before its
        // text is read.
        Launcher.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("nothing: Download failed", ShadowToast.getTextOfLatestToast());
        // Zero bytes played shows that the failed download never reached playback.
        assertEquals(0, played.size());
    }

    @Test
    public void anArticlesSoundOfTheFullDictionaryPlaysFromTheServer() throws Exception {
        // the demo base lacks the sound of "house": its article's sound is the full dictionary's
        AbsListView list = words.findViewById(R.id.list);
        // Clicks the row whose WordItem text is house; the loop keeps going after a match, so
        // every row with that text is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if ("house".equals(((WordItem) list.getItemAtPosition(i)).getText())) {
                list.performItemClick(null, i, i);
            }
        }
        // The click only records an intent to start TranslationActivity, so the test builds that
        // activity itself from the recorded intent.
        TranslationActivity screen = Robolectric.buildActivity(TranslationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        WebView web = ((TranslationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).getWebView();
        Launcher.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The article's HTML must set window.location to this extsnd link; handing the same link
        // to the WebViewClient acts as the user's tap on the sound.
        String link = "extsnd:/0?extDixtId=ENDE&lang=en#house";
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("window.location='" + link + "'"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Launcher.assertPlayed(played, "stubs/data/house.wav");
    }
}
