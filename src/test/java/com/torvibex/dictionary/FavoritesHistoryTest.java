/*
 * Robolectric tests that drive the favourites and history screens from the word list's menu, the
 * way a user does. Each test starts on the launcher screen over the installed sample. openFromMenu
 * opens a screen, and rows reads back what its list shows. Dialogs and popups are answered by
 * tapping their texts through Launcher, and the main looper is idled after each step so posted
 * work has run before anything is asserted. The helpers article and shared poll in short sleeps
 * for results that arrive later, and the history test swaps the words field for a freshly built
 * screen after changing the language.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.core.WordItem;
import com.oup.elt.dicts.bilingual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites and history, opened from the word list's menu, with their own menus and export. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {
    private Application app;
    /**
     * The launcher screen the menu items are opened from; the history test replaces it after the
     * language switch.
     */
    private WordsActivity words;

    /**
     * launchWithSample resets the process-wide statics, installs and opens the sample, and builds
     * the launcher activity, so every test begins on the word list.
     */
    @Before
    public void launchWithTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        words = (WordsActivity) Launcher.launchWithSample();
    }

    /** The screen a menu item of the word list opens, after its first-use tip. */
    private Activity openFromMenu(int item) throws ClassNotFoundException {
        // The drawer handler is called directly with a fake item. The first idle lets the tip
        // dialog appear; the second, after "Got it", lets the screen start be queued, and
        // startedScreen then takes it from the application's queue of started activities.
        words.onDrawerMenuItem(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Got it");
        shadowOf(Looper.getMainLooper()).idle();
        return Launcher.startedScreen();
    }

    /**
     * Folder rows give their name, and word rows only the first whitespace-separated token of the
     * word, so a word "hello world" is listed as "hello".
     */
    private static List<String> rows(Activity screen) {
        AbsListView list = (AbsListView) screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            rows.add(WordItem.isFolder(row) ? ((WordItem) row).getName() : ((WordItem) row).getWord().split("\\s")[0]);
        }
        return rows;
    }

    /**
     * The item is passed straight to onOptionsItemSelected. The idle makes sure any dialog or
     * popup it posts exists before the caller fetches it through ShadowDialog or
     * getLatestPopupWindow.
     */
    private static void menu(android.support.v7.app.AppCompatActivity screen, int item) {
        screen.onOptionsItemSelected(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesOpenFoldersAddOneSortDeleteAndClear() throws Exception {
        FavoritesActivity favourites = (FavoritesActivity) openFromMenu(R.id.favorites);
        // the favourites the brand starts with (and what earlier screens of this process added)
        assertTrue(rows(favourites).containsAll(Arrays.asList("At home", "At school", "hello")));
        // the empty message only over an empty list
        assertEquals(View.GONE, favourites.findViewById(R.id.empty).getVisibility());
        // The same list view serves the whole test, but rows re-reads its adapter on each call, so
        // positions are looked up again with indexOf after every change.
        AbsListView list = (AbsListView) favourites.findViewById(R.id.list);
        // Clicking a folder row descends into it: the list then holds the folder's contents and
        // the breadcrumb shows its name.
        list.performItemClick(null, rows(favourites).indexOf("At home"), 0);
        assertTrue(rows(favourites).containsAll(Arrays.asList("In the garden", "house", "table")));
        assertEquals(View.GONE, favourites.findViewById(R.id.empty).getVisibility());
        assertEquals(Arrays.asList("At home"), Launcher.visibleTexts(favourites.findViewById(R.id.bread_crumbs_view)));
        // Back inside a folder returns to the top level, which hides the breadcrumb, instead of
        // leaving the screen.
        favourites.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, favourites.findViewById(R.id.bread_crumbs_view).getVisibility());

        // a seeded word opens its article, and is deleted
        list.performItemClick(null, rows(favourites).indexOf("hello"), 0);
        // The intent the click started is built into the article screen and waited on, so it is
        // used up here and cannot be mistaken later for another started screen.
        assertTrue(article(shadowOf(app).getNextStartedActivity()).contains(">hello<"));
        // The long-click listener is invoked directly, and its confirmation dialog is answered
        // "Yes".
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(favourites).indexOf("hello"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(favourites).contains("hello"));

        menu(favourites, R.id.add_folder);
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.new_folder_name)).setText("Verbs");
        Launcher.click(add.getWindow().getDecorView(), "Create");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(favourites).contains("Verbs"));

        menu(favourites, R.id.sortfilter);
        // newest first: the folder just made
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.filterlist)).performItemClick(null, 1, 1);
        assertEquals("Verbs", rows(favourites).get(0));

        // After the sort, position 0 holds "Verbs", so this deletes the folder just created.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(favourites).contains("Verbs"));

        // Once the clear is confirmed, the list is empty and the empty message becomes visible.
        menu(favourites, R.id.clear);
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(favourites).isEmpty());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.empty).getVisibility());
    }

    /** Taps the word in the word list and lets its article load (which records it in the history). */
    private void look(String word) throws InterruptedException {
        // Every row whose text equals the word is clicked.
        AbsListView list = (AbsListView) words.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (word.equals(((WordItem) list.getItemAtPosition(i)).getText())) {
                list.performItemClick(null, i, i);
            }
        }
        // Taking the started intent here also keeps it out of the queue, where openFromMenu would
        // otherwise pick it up instead of the menu's screen.
        article(shadowOf(app).getNextStartedActivity());
    }

    /** The article page of the screen the intent starts, once loaded. */
    private static String article(Intent started) throws InterruptedException {
        // setup() takes the screen through create, start and resume, which begins the article
        // load.
        TranslationActivity screen = Robolectric.buildActivity(TranslationActivity.class, started).setup().get();
        // Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each round, until
        // the web view has been given its HTML.
        for (int i = 0; i < 300 && shadowOf(screen.translationFragment.getWebView()).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(screen.translationFragment.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    /** The chooser the screen starts to share its export, once the export has run. */
    private Intent shared() throws InterruptedException {
        // Each round drains every queued started intent, skipping those that are not choosers, and
        // returns the intent wrapped in the first ACTION_CHOOSER. After 300 rounds of 10 ms the
        // test fails.
        for (int i = 0; i < 300; i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    return next.getParcelableExtra(Intent.EXTRA_INTENT);
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("nothing was shared");
    }

    @Test
    public void historyShowsTheNewestFirstExportsAndClears() throws Exception {
        look("hello");
        look("mouse");
        // a German word: the bar's language switcher turns the list to German-English (the screen comes anew)
        Launcher.tap(words.getSupportActionBar().getCustomView(), "English");
        // The launcher activity is built again from the launch intent so that its list is in the
        // newly chosen direction.
        words = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(app)).setup().get();
        look("Baum");
        // Newest first: "Baum" was looked up last. Only the first three rows are compared, so
        // further rows do not affect the check.
        HistoryActivity history = (HistoryActivity) openFromMenu(R.id.history);
        assertEquals(Arrays.asList("Baum", "mouse", "hello"), rows(history).subList(0, 3));

        // the filter offers the two directions of the dictionary, each listing its own words
        assertTrue(shadowOf(history).getOptionsMenu().findItem(R.id.langfilter).isVisible());
        menu(history, R.id.langfilter);
        Launcher.tap(shadowOf(app).getLatestPopupWindow().getContentView(), "English");
        // Filtering on English keeps only the English words, still newest first.
        assertEquals(Arrays.asList("mouse", "hello"), rows(history));
        menu(history, R.id.langfilter);
        Launcher.tap(shadowOf(app).getLatestPopupWindow().getContentView(), "German");
        assertEquals(Arrays.asList("Baum"), rows(history));
        menu(history, R.id.langfilter);
        Launcher.tap(shadowOf(app).getLatestPopupWindow().getContentView(), "Both directions");
        assertEquals(Arrays.asList("Baum", "mouse", "hello"), rows(history).subList(0, 3));

        // a mail app takes the exported page (inline while it is short)
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/html");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Compose";
        // A fake activity is registered for ACTION_SEND with text/html, so the export has an app
        // that resolves for it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, mail);
        menu(history, R.id.export);
        Intent page = shared();
        assertEquals("text/html", page.getType());
        assertTrue(page.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("History - "));
        String html = page.getStringExtra(Intent.EXTRA_TEXT);
        // The HTML is also passed as the failure message. "mouse" must occur, and must occur
        // before "hello", which keeps the newest-first order.
        assertTrue(html, html.indexOf(">mouse<") > 0 && html.indexOf(">hello<") > html.indexOf(">mouse<"));

        // a long press deletes one word
        AbsListView list = (AbsListView) history.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(history).indexOf("hello"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(history).contains("hello"));

        menu(history, R.id.clear);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The clear dialog's title, question and "No" button are checked before it is confirmed.
        assertTrue(Launcher.visibleTexts(dialog).containsAll(Arrays.asList("Clear history", "Delete all words from your history?", "No")));
        Launcher.click(dialog, "Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(history).isEmpty());
    }
}
