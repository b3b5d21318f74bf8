/*
 * Runs the sample dictionary under Robolectric and checks what the article screen shows and does.
 * Each test starts a fresh word list, taps a row, builds the TranslationActivity from the intent
 * the tap started, and then polls that screen's WebView for the HTML it loads. Checks match
 * fragments of that HTML in order. Links are exercised by handing sound:, link:, startrecord:,
 * startplay:, stoprecord: and image: URLs straight to the WebView client. Their effects are read
 * back through shadows: started intents, bytes written to AudioTrack, dialogs and the last URL
 * loaded. Preferences set before a tap decide the markup of the page that tap produces.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.translation.ArticleView;
import com.torvibex.container.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Articles of the sample in the article screen, opened from the word list as the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {
    private Application app;
    /**
     * Kept as a controller, not an activity, so tests can pause, stop and restart the word list
     * around the screens it opens.
     */
    private ActivityController<WordsActivity> words;

    @Before
    public void launchWithTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both Launcher steps run before the activity is built, so the word list's setup already
        // sees the sample in place.
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        Intent intent = Launcher.launchIntent(app);
        words = Robolectric.buildActivity(WordsActivity.class, intent).setup();
        // The main looper runs paused under Robolectric, so work posted during setup only runs
        // here, before any test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first AbsListView found, or null. For a
     * view that is not a ViewGroup, the loop condition fails at once and the search ends.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of the word (or folder) in the word list. */
    private void tap(String word) {
        // Precondition: the word list window must contain an AbsListView; otherwise list is null
        // here.
        AbsListView list = findList(words.get().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only WordItem rows whose text equals the word exactly are considered, and the first
            // such row is clicked. Rows of other types, such as folder headers of another class,
            // are skipped.
            if (item instanceof WordItem && word.equals(((WordItem) item).getText())) {
                // Passes no row view, only the position and the adapter's own id, which is enough
                // to reach the list's item click listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(word + " is not in the word list");
    }

    /** Taps the word's row in the word list; the article screen that opens. */
    private TranslationActivity tapWord(String word) {
        tap(word);
        return openedScreen();
    }

    /** The article screen the word list started, brought up over the word list. */
    private TranslationActivity openedScreen() {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once. A later call sees the next start, or null.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TranslationActivity.class.getName(), next.getComponent().getClassName());
        // The word list is paused and stopped as it would be once covered by the new screen. This
        // lets tests later bring it back with restart().
        words.pause().stop();
        // setup() runs create, start and resume, so the screen's fragment and WebView exist when
        // this returns.
        return Robolectric.buildActivity(TranslationActivity.class, next).setup().get();
    }

    /** The article page the screen's article view loads. */
    private static String page(TranslationActivity screen) throws InterruptedException {
        return page(screen, null);
    }

    /** The page the screen loads after the page before (null: any), as the WebView starts it. */
    private static String page(TranslationActivity screen, String before) throws InterruptedException {
        WebView web = screen.translationFragment.getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            // Only loads under the shdd:/translation base URL are accepted, which ignores any
            // other loadDataWithBaseURL call on the same WebView.
            if (page != null && page.baseUrl.startsWith("shdd:/translation") && !page.data.equals(before)) {
                // The shadow WebView never calls its client, so the test reports the page start
                // itself, as a real WebView would after loading.
                shadowOf(web).getWebViewClient().onPageStarted(web, page.baseUrl, null);
                return page.data;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no article was loaded");
        return null;
    }

    /**
     * Pattern.quote makes the part literal, and the limit -1 keeps trailing empty pieces, so a
     * match at the very end still counts. For example, "a<span>b<span>" split on "<span" gives
     * "a", ">b", ">", and 3 - 1 = 2.
     */
    private static int count(String page, String part) {
        return page.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Each part is searched from the end of the previous match. The parts must therefore occur in
     * the given order without overlapping, and a part listed twice, such as ">hallo<", needs two
     * separate occurrences.
     */
    private static void assertInOrder(String page, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = page.indexOf(part, at);
            assertTrue(part + " missing after position " + at, found >= 0);
            at = found + part.length();
        }
    }

    @Test
    public void showsTheArticleWithAllItsBlocks() throws Exception {
        String page = page(tapWord("hello"));

        // the base's styles (a small size type for the labels) at the user's font size
        assertInOrder(page, ".S1 {color:#1A237E;font-size:100%;font-weight:bold;}", ".S5 {color:#777777;font-size:80%;font-style:italic;}");
        // every block of the entry's article, from the first to the last, with its sound and link
        assertInOrder(page, ">hello<", "həˈləʊ", "sound:/0?id=5&lang=en", "exclamation", ">hallo<",
                "link:/1?id=8&type=0&self=false", ">hallo<", ")</span></DIV>");
    }

    @Test
    public void followsALinkToTheLinkedEntrysArticle() throws Exception {
        TranslationActivity screen = tapWord("mouse");
        WebView web = screen.translationFragment.getWebView();
        assertInOrder(page(screen), "die", "Maus", "link:/0?id=7&type=0&self=false", ">mice<");

        // A true return means the client handles the URL itself and the WebView does not navigate
        // to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link:/0?id=7&type=0&self=false"));

        // the article screen hands the link to the word list, which opens the linked entry
        assertTrue(screen.isFinishing());
        // The finishing screen carries result code 1100 back to the word list.
        assertEquals(1100, shadowOf(screen).getResultCode());
        // Brings the covered word list back to the front. Idling then runs its posted work, and
        // openedScreen picks up the screen it starts next.
        words.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertInOrder(page(openedScreen()), ">mice<", "plural", "of", ">mouse<");
    }

    @Test
    public void hiddenBlockHeadTogglesItsBodyThatStartsAsTheUserLastLeftIt() throws Exception {
        // Set before the tap because the hidden-block markup is generated from this preference
        // when the page is built.
        AppPreferences.hideBlockState(true);
        String closed = page(tapWord("go"));
        assertInOrder(closed, "<span id='hide-head-1'", "MyShowHide('hide-head-1', 'hide-body-1',", ">Examples<",
                "</span><span id='hide-body-1' name='hideblock' style='display:none;'>", ">school<", "</span></BODY>");
        // Every opening span has a closing one, so wrapping the head and body adds no unbalanced
        // tags.
        assertEquals(count(closed, "<span"), count(closed, "</span>"));

        AppPreferences.hideBlockState(false);
        // A fresh pass through the word list, so the second tap builds the page again under the
        // changed preference.
        words.restart().start().resume();
        assertInOrder(page(tapWord("go")), "</span><span id='hide-body-1' name='hideblock'>", ">school<");
    }

    @Test
    public void switchShowsTheStateOfItsThematic() throws Exception {
        // In this test, the second entry of the saved array picks the visible state of the switch
        // block with thematic 1. With 1, the second pronunciation is shown and the first hidden,
        // and the check after the change shows 0 reversing this.
        AppPreferences.saveBlockStates("[0,1]");
        String american = page(tapWord("water"));
        assertInOrder(american, "<div name='switchblock' style='display: block;' shdd-label='pron' shdd-thematic='1' shdd-managed-by='1'>",
                "<span name='switchstate' style='display:none;'>", "ˈwɔːtə", "<span name='switchstate'>", "ˈwɑːtər", "</div>");

        AppPreferences.saveBlockStates("[0,0]");
        words.restart().start().resume();
        assertInOrder(page(tapWord("water")), "<span name='switchstate'>", "ˈwɔːtə", "<span name='switchstate' style='display:none;'>", "ˈwɑːtər");
    }

    @Test
    public void inArticleTestMarksTheRightAnswer() throws Exception {
        // "cat" lies in the folder Animals: its article opens as any article screen opens an item
        Dictionary dictionary = words.get().engine.getDefaultDictionary();
        // Opens "cat" through Utils.openArticle from the word list activity, without tapping
        // through the Animals folder. The word's index in list 0 is looked up first and turned
        // into that list's item.
        Utils.openArticle(words.get(), dictionary.getWordItemAt(0, dictionary.getEngine().getWordIndexInList("cat", 0)));
        String page = page(openedScreen());
        // Each answer is a radio input whose value is 1 only for the right answer. Only that
        // answer's check image is Green_Tick; the other two use Red_Cross.
        assertInOrder(page, "<DIV id=\"test_1\"", "What", "onclick=\"VerifyTest(this)\"", "name=\"q-cat\"", "value=\"0\"", "der", "Hund",
                "id='checkImg0'", "Red_Cross.png", "value=\"1\"", "die", "Katze", "id='checkImg1'", "Green_Tick.png",
                "value=\"0\"", "Kuh", "id='checkImg2'", "Red_Cross.png");
        // the text box in the article's size (the font size setting is in units of the base size 16)
        assertTrue(page, page.contains("style = 'font-size:" + AppPreferences.getFontSize() * 100 / 16 + "%;'"));
    }

    @Test
    public void soundLinkPlaysTheWordSound() throws Exception {
        // A concurrent list, because the listener may be called from the audio thread while the
        // test thread polls it.
        final List<int[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Records only the sample rate and byte count of each write, not the samples
                // themselves.
                played.add(new int[]{format.getSampleRate(), data.length});
            }
        });
        TranslationActivity screen = tapWord("hello");
        WebView web = screen.translationFragment.getWebView();
        assertInOrder(page(screen), "window.location='sound:/0?id=5&lang=en'");

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sound:/0?id=5&lang=en"));

        // Waits up to 500 rounds of 10 ms for the first write, idling the main looper so that
        // playback started from it can proceed.
        for (int i = 0; i < 500 && played.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the samples of the sound in the base (hello.wav: 0.1 s of 16-bit mono at 22050 Hz)
        assertArrayEquals(new int[]{22050, 4410}, played.get(0));
    }

    @Test
    public void backAndForwardGoThroughTheArticlesShown() throws Exception {
        TranslationActivity screen = tapWord("mouse");
        String mouse = page(screen);
        // The article view keeps the history of pages shown in this screen. The mouse page is its
        // first entry, so nothing lies behind it yet.
        ArticleView article = screen.translationFragment.getTranslation();
        assertFalse(article.canGoBack());

        // a tap on a word of the article ("x6": in the style of the link) opens that word's article in place
        ((ArticleView.JsBridge) shadowOf(screen.translationFragment.getWebView()).getJavascriptInterface("Android")).translate("mice", "x6");
        // Waiting for a page other than mouse's HTML makes sure the new article has replaced the
        // old one.
        String mice = page(screen, mouse);
        assertInOrder(mice, ">mice<", "plural");
        assertTrue(article.canGoBack());
        assertFalse(article.canGoForward());

        article.goBack();
        // After goBack the screen reloads the mouse HTML, so the wait is for any page other than
        // the mice page on screen.
        assertInOrder(page(screen, mice), ">mouse<", "Maus");
        assertFalse(article.canGoBack());
        assertTrue(article.canGoForward());

        article.goForward();
        // After goForward the wait is for a page other than the mouse page that goBack brought
        // back.
        assertInOrder(page(screen, mouse), ">mice<", "plural");
        assertFalse(article.canGoForward());
    }

    @Test
    public void americanSoundShowsItsTipOnceThenPlays() throws Exception {
        final List<byte[]> played = new CopyOnWriteArrayList<>();
        // Counts writes, so this test treats each write as one playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        TranslationActivity screen = tapWord("hello");
        WebView web = screen.translationFragment.getWebView();
        assertInOrder(page(screen), "window.location='sound:/0?id=5&lang=en'", "window.location='sound:/0?id=5&lang=enUS'");

        // The first enUS sound shows the tip dialog instead of playing at once.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sound:/0?id=5&lang=enUS");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(Launcher.visibleTexts(tip.getWindow().getDecorView()).contains("American pronunciation"));
        // Closing the tip lets the pending sound play.
        Launcher.click(tip.getWindow().getDecorView(), "Got it");
        Launcher.idleUntil(() -> played.size() == 1);

        // The second enUS tap plays straight away. The check below confirms that in total only the
        // one tip dialog was shown.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sound:/0?id=5&lang=enUS");
        Launcher.idleUntil(() -> played.size() == 2);
        assertEquals(2, played.size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void recordLinkRecordsTheUsersVoiceAndPlayLinkPlaysItBack() throws Exception {
        // Without this permission granted, the app would not be allowed to record.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports a 100 ms duration and no preparation delay, so playback of
        // the recording completes within the 200 ms idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TranslationActivity screen = tapWord("hello");
        WebView web = screen.translationFragment.getWebView();
        // the record link shows, play and the two stops wait hidden
        Matcher record = Pattern.compile("<a href=\"startrecord://([-\\w]+)\" id=\"record\\1\" +style='display:inline;'>").matcher(page(screen));
        assertTrue(record.find());
        String id = record.group(1);

        // play before any recording: nothing to play
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "startplay://" + id));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "startrecord://" + id);
        // The app answers the record link by calling the page's script through a javascript: URL.
        assertEquals("javascript:onRecordClick('" + id + "')", shadowOf(web).getLastLoadedUrl());
        // Robolectric's recorder takes no sound: the voice lands where the recorder writes it
        Files.write(new File(app.getCacheDir(), "voice_" + id + ".3gp").toPath(), new byte[64]);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "stoprecord://" + id);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "startplay://" + id);
        assertEquals("javascript:onPlayClick('" + id + "')", shadowOf(web).getLastLoadedUrl());
        // Advances the paused looper clock 200 ms, past the 100 ms duration, so the player's
        // completion runs and the stop-play script is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("javascript:onStopPlayClick('" + id + "')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pictureLinkOpensTheFullPictureFullScreen() throws Exception {
        TranslationActivity screen = tapWord("house");
        WebView web = screen.translationFragment.getWebView();
        Matcher link = Pattern.compile("<a href=\"(image://[^\"]+)\"><img").matcher(page(screen));
        assertTrue(link.find());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        // The full picture opens in its own WebImage activity, with the picture's address passed
        // as the "url" extra.
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(WebImage.class.getName(), full.getComponent().getClassName());
        // the picture it shows, as the picture server gives it: the base's full picture (64 x 48)
        try (InputStream in = new URL(full.getStringExtra("url")).openStream()) {
            byte[] head = new byte[24];
            // The single read must return all 24 bytes of the head. The picture's sizes are then
            // checked at byte indexes 19 and 23.
            assertEquals(24, in.read(head));
            assertEquals(64, head[19]);
            assertEquals(48, head[23]);
        }
    }
}
