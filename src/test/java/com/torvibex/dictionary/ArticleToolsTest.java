/*
 * Checks the article screen's own controls on the sample dictionary under Robolectric. open() taps
 * a word in the word list, builds the TranslationActivity it started and waits for the first
 * article. This file's page helper also reports the page as finished and idles again, so code that
 * reacts to a finished page has run before a test continues. Tests call the swipe pager's fling
 * and pinch handlers directly. They feed find results into the find bar and click toolbar and menu
 * items. Effects are read back from preferences, started intents, dialogs, the WebView's last
 * loads and bytes written to AudioTrack.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evrivo.core.AppPreferences;
import com.evrivo.translation.ArticleView;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.HideBlock;
import com.torvibex.container.notes.NoteActivityPhone;
import com.evrivo.core.WordItem;
import com.evrivo.widget.SwitcherLayout;
import com.oup.elt.dicts.bilingual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The article screen's own tools: swipe and pinch, find in the article, the toolbars. */
@RunWith(RobolectricTestRunner.class)
public class ArticleToolsTest {
    private Application app;
    private ActivityController<WordsActivity> words;

    @Before
    public void launchWithTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        // Building the word list only after the sample is installed lets its setup find the
        // sample.
        words = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(app)).setup();
        // Runs work that setup posted to the paused main looper before any test touches the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the word in the word list; the article screen it opens, with its page loaded. */
    private TranslationActivity open(String word) throws InterruptedException {
        // Every item of this list is cast to WordItem, so the list must hold only word items.
        AbsListView list = (AbsListView) words.get().findViewById(R.id.list);
        // Does not stop at the first match: every row whose text equals the word is clicked, and
        // each row's position is used as its id.
        for (int i = 0; i < list.getCount(); i++) {
            if (word.equals(((WordItem) list.getItemAtPosition(i)).getText())) {
                list.performItemClick(null, i, i);
            }
        }
        words.pause().stop();
        // Throws if no screen was started, because the next started intent would be null.
        TranslationActivity screen = Robolectric.buildActivity(TranslationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The returned HTML is dropped here. A later page(screen, null) returns that same last
        // page at once, since null accepts any page.
        page(screen, null);
        return screen;
    }

    /** The article page after the page before, loaded as the WebView loads it. */
    private static String page(TranslationActivity screen, String before) throws InterruptedException {
        WebView web = screen.translationFragment.getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            // Same filter as the article screen test: only shdd:/translation loads whose HTML
            // differs from before are accepted.
            if (page != null && page.baseUrl.startsWith("shdd:/translation") && !page.data.equals(before)) {
                shadowOf(web).getWebViewClient().onPageStarted(web, page.baseUrl, null);
                // Reporting the finish too, then idling, runs the app's finished-page handling
                // before the HTML is returned.
                shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
                shadowOf(Looper.getMainLooper()).idle();
                return page.data;
            }
            Thread.sleep(10);
        }
        // About five seconds pass (500 rounds of 10 ms) before this is thrown.
        throw new AssertionError("no article was loaded");
    }

    @Test
    public void swipeSlidesInTheNextEntryLockedInTheDemoAndPinchSetsTheFontSize() throws Exception {
        TranslationActivity screen = open("hello");
        // The page is already loaded, so this returns its HTML at once.
        String hello = page(screen, null);
        TranslationSwipeFragment pane = (TranslationSwipeFragment) screen.translationFragment;
        SwitcherLayout layout = pane.getSwitcher().getCurrentPage().getLayout();

        // a fling to the left, as the page's gesture detector reports it
        long now = SystemClock.uptimeMillis();
        // A touch from x 400 down to x 50 within 100 ms, with a horizontal velocity of -3000, so
        // the motion is to the left.
        layout.handleFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0),
                MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 310, 0), -3000, 0);

        // Waiting for a page that differs from hello's ensures the next entry's page has been
        // loaded.
        assertTrue(page(screen, hello).contains(">house<"));
        View shown = pane.getSwitcher().getCurrentPage().getLayout();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.demo).getVisibility());
        assertTrue(Launcher.visibleTexts(shown.findViewById(R.id.demo)).contains("Buy the full dictionary"));

        int size = AppPreferences.getFontSize();
        // Read straight from the last load, so the scaled page can be told apart from it below.
        String house = shadowOf(screen.translationFragment.getWebView()).getLastLoadDataWithBaseURL().data;
        layout = pane.getSwitcher().getCurrentPage().getLayout();
        layout.notifyPinchStart();
        // In this test, a zoom factor of 0.5 between pinch start and end must leave a larger font
        // size than before.
        layout.notifyPinchZoom(0.5f);
        layout.notifyPinchEnd();
        assertTrue(AppPreferences.getFontSize() > size);
        // The new size is also stored in the app's preferences under "font_size"; -1 is only the
        // default if the key is missing.
        assertEquals(AppPreferences.getFontSize(), AppPreferences.getPreferences(app).getInt("font_size", -1));
        // the article is shown again in the new size: its styles scale with it
        String scaled = "font-size:" + SldStyleInfo.formatSize(SldStyleInfo.computeSize(null, 0, true)) + ";";
        // page(screen, house) waits for the reload that follows the pinch.
        assertTrue(scaled, page(screen, house).contains(".S1 {color:#1A237E;" + scaled));
    }

    @Test
    public void findBarCountsTheMatchesStepsThroughThemAndCloses() throws Exception {
        TranslationActivity screen = open("hello");
        View bar = screen.getSupportActionBar().getCustomView();
        View find = bar.findViewById(R.id.search);
        assertTrue(find.isShown() && find.isClickable());
        find.performClick();
        // searchc is the container of the find bar that replaces the find button.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.searchc).getVisibility());

        ((TextView) bar.findViewById(R.id.input)).setText("hallo");
        // the WebView's find reports its matches to the bar
        Object controller = screen.translationFragment.actionsHelper.getController();
        Method getSearchBar = controller.getClass().getDeclaredMethod("getSearchBar");
        getSearchBar.setAccessible(true);
        WebView.FindListener finder = (WebView.FindListener) getSearchBar.invoke(controller);
        // Arguments are the zero-based active match, the match count and whether counting is done.
        // Active match 0 of 2 shows as 1/2.
        finder.onFindResultReceived(0, 2, true);
        TextView counter = bar.findViewById(R.id.counter);
        assertEquals("1/2", counter.getText().toString());
        bar.findViewById(R.id.next).performClick();
        // After next, the listener is told match 1 is active, which the counter shows as 2/2.
        finder.onFindResultReceived(1, 2, true);
        assertEquals("2/2", counter.getText().toString());

        bar.findViewById(R.id.close).performClick();
        // Closing hides the bar's container and shows the find button again.
        assertEquals(View.GONE, bar.findViewById(R.id.searchc).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.search).getVisibility());
        // the bottom toolbar keeps its buttons
        View toolbar = screen.findViewById(R.id.toolbar_handheld_bottom);
        // Each of the four buttons must be both shown and clickable after the find bar has closed.
        for (int id : new int[]{R.id.direction, R.id.voice, R.id.note_no, R.id.launch}) {
            assertTrue(toolbar.findViewById(id).isShown() && toolbar.findViewById(id).isClickable());
        }
    }

    @Test
    public void phoneToolbarOpensTheWordListAndSwitchesItsDirection() throws Exception {
        TranslationActivity screen = open("hello");
        // no tablet row under the bar
        View page = ((TranslationSwipeFragment) screen.translationFragment).getSwitcher().getCurrentPage().getLayout();
        // The page layout contains a tablet toolbar, but it is not shown in the phone layout used
        // here.
        assertFalse(page.findViewById(R.id.toolbar_tablet).isShown());

        View toolbar = screen.findViewById(R.id.toolbar_handheld_bottom);
        toolbar.findViewById(R.id.launch).performClick();
        // Launcher.startedScreen gives the screen the click started; its first row is the English
        // list's first word.
        AbsListView list = (AbsListView) Launcher.startedScreen().findViewById(R.id.list);
        assertEquals("book", ((WordItem) list.getItemAtPosition(0)).getText());
        toolbar.findViewById(R.id.direction).performClick();
        list = (AbsListView) Launcher.startedScreen().findViewById(R.id.list);
        // After the direction button, the screen started next lists German headwords first.
        assertEquals("Apfel", ((WordItem) list.getItemAtPosition(0)).getText());
    }

    @Test
    public void toolbarButtonsActOnTheWordShown() throws Exception {
        TranslationActivity screen = open("went");
        View toolbar = screen.findViewById(R.id.toolbar_handheld_bottom);
        // Taken before any action so each toolbar check can refer back to the word that is shown.
        WordItem went = screen.translationFragment.getTranslation().getCurrentWord();
        // the demo has no flashcards, the sample product no morphology module
        assertEquals(View.GONE, toolbar.findViewById(R.id.add_or_remove_flashcard).getVisibility());
        assertEquals(View.GONE, toolbar.findViewById(R.id.morpho).getVisibility());

        // favourite: the first-use tip, then the folder picker saves the word where it is opened
        toolbar.findViewById(R.id.favorites_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first use of favourites shows a tip. Only after "Got it" does the folder picker
        // dialog open.
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Got it");
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's neutral button saves the word in the folder the picker was opened on.
        ShadowDialog.getLatestDialog().findViewById(R.id.neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.translationFragment.getTranslationModel().containsWord(went));
        // After saving, the toolbar offers removal of the word instead of adding it.
        assertNotNull(toolbar.findViewById(R.id.favorites_del));

        toolbar.findViewById(R.id.note_no).performClick();
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteActivityPhone.class.getName(), note.getComponent().getClassName());
        // The note screen receives the shown word under the "word" extra.
        assertEquals("went", note.getStringExtra("word"));

        // Reads the current hide mode and clicks the button that changes it, so the check holds
        // whichever mode the test starts in.
        boolean closed = AppPreferences.getHideMode() == HideBlock.HideMode.Close;
        toolbar.findViewById(closed ? R.id.hideblock_expand : R.id.hideblock_collapse).performClick();
        assertEquals(closed ? HideBlock.HideMode.Open : HideBlock.HideMode.Close, AppPreferences.getHideMode());
        // The change is applied to the page through its ShowBlocks or HideBlocks script.
        assertEquals(closed ? "javascript:ShowBlocks()" : "javascript:HideBlocks()",
                shadowOf(screen.translationFragment.getWebView()).getLastLoadedUrl());

        // word forms (the page's button): the forms screen shows the base form's word-forms article
        ((ArticleView.JsBridge) shadowOf(screen.translationFragment.getWebView()).getJavascriptInterface("Android")).morpho();
        shadowOf(Looper.getMainLooper()).idle();
        Intent forms = shadowOf(app).getNextStartedActivity();
        // The forms screen is passed the shown word, "went", under the "item" extra.
        assertEquals("went", ((WordItem) forms.getSerializableExtra("item")).getText());
        // The forms article must contain the base form and both inflected forms.
        String page = page(Robolectric.buildActivity(TranslationMorphoActivity.class, forms).setup().get(), null);
        assertTrue(page, page.contains(">go<") && page.contains(">went<") && page.contains(">gone<"));
    }

    @Test
    public void phoneMenuOffersOnlyWhatActsBesideTheBottomToolbar() throws Exception {
        // The options menu of a freshly opened "hello" screen.
        Menu menu = shadowOf(open("hello")).getOptionsMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so only the visible titles are compared, in menu order.
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        // the word's actions are the bottom toolbar's (no flashcards in the demo), going back is the bar's
        assertEquals(Arrays.asList("Switch direction", "Open"), shown);
    }

    @Test
    public void listenButtonPlaysTheWordsSound() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, in the order written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        TranslationActivity screen = open("hello");
        View listen = screen.findViewById(R.id.toolbar_handheld_bottom).findViewById(R.id.voice);
        assertTrue(listen.isShown());

        listen.performClick();
        // The collected bytes and the stub's path are passed to Launcher.assertPlayed.
        Launcher.assertPlayed(played, "stubs/data/hello.wav");
    }

    @Test
    public void soundIconOfAGermanWordPlaysItsSound() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // the bar's language switcher turns the word list to German-English
        Launcher.tap(words.get().getSupportActionBar().getCustomView(), "English");
        // With the direction switched, "hallo" is a row of the German word list.
        TranslationActivity screen = open("hallo");
        WebView web = screen.translationFragment.getWebView();
        String link = "sound:/1?id=8&lang=de";
        // open() has already waited for the page, so the last load is the German article.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("window.location='" + link + "'"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // The German sound link plays the same stub file as the English one.
        Launcher.assertPlayed(played, "stubs/data/hello.wav");
    }
}
