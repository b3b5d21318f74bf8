/*
 * Exercises flash cards from start to finish on the bought sample dictionary. Cards are added from
 * article screens and tested on the flashcard home. The card list is then sorted, selected,
 * deleted and saved. Each test mounts external storage, resets the billing stub, serves a
 * catalogue from a local server and launches the bought sample. Afterwards the purchase is reset,
 * the server stopped and the catalogue forgotten. Results are read from the session's saved state,
 * from the JSON file the app writes in its files directory, and from the data last loaded into
 * each WebView.
 */
package com.torvibex.container.flashcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.vending.billing.InAppBillingService;
import com.evrivo.core.Dictionary;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.Utils;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.ui.adapter.CardListAdapter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Flash cards of the sample's words: added from their articles, tested and listed from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {
    /**
     * The launcher screen, set by launchBought, which each test calls first.
     */
    private WordsActivity words;
    /**
     * Stays null until launchBought runs, so teardown stops a server only when one was started.
     */
    private LocalServer server;

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InAppBillingService.reset();
    }

    /**
     * Flash cards come with the full dictionary, under a brand whose drawer offers them: the launcher screen over the
     * sample bought, under the publisher brand of the catalogue the local catalogue server sends.
     */
    private void launchBought() throws Exception {
        server = Launcher.serveCatalogue("data/catalog_publisher_brand.json");
        words = (WordsActivity) Launcher.launchWithBoughtSample();
    }

    @After
    public void forgetThePurchase() throws Exception {
        InAppBillingService.reset();
        if (server != null) {
            server.stop();
        }
        Launcher.forgetCatalogue();
    }

    /** Opens the word's article and adds it to the flash cards from the article's bottom toolbar. */
    private void addCard(String word) throws Exception {
        // Finds the word in list 0 of the default dictionary and opens its article as the app
        // would.
        Dictionary dictionary = words.engine.getDefaultDictionary();
        Utils.openArticle(words, dictionary.getWordItemAt(0, dictionary.getWordIndexInList(word, 0)));
        TranslationActivity article = (TranslationActivity) Launcher.startedScreen();
        WebView web = webView(article.getWindow().getDecorView());
        // Polls up to 300 times, each round 10 ms of looper time and a 5 ms sleep, until the word
        // appears as element text in the page.
        for (int i = 0; i < 300 && !page(web).contains(">" + word + "<"); i++) {
            idle(10);
            Thread.sleep(5);
        }
        // the page finished, as the WebView reports it, sets up the bottom toolbar
        String url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // Robolectric's WebView never calls its client itself, so the test calls onPageStarted and
        // onPageFinished with the loaded base URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle(10);
        article.findViewById(R.id.toolbar_handheld_bottom).findViewById(R.id.flashcards_add).performClick();
        // The click has already added the card; the article screen is then finished.
        article.finish();
    }

    private static WebView webView(View view) {
        // Searches depth first for the first shown WebView; hidden ones are skipped.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> fronts(Iterable<Flashcard> cards) {
        List<String> fronts = new ArrayList<>();
        for (Flashcard card : cards) {
            fronts.add(card.getFront());
        }
        return fronts;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due, so delayed posts run
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String page(WebView web) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // Returns an empty string before anything is loaded, so contains checks fail instead of
        // throwing.
        return page == null ? "" : page.data;
    }

    /** The flashcard home, from the drawer. */
    private Activity home() throws Exception {
        Launcher.tapInDrawer(words, "Study", "Flashcards");
        return Launcher.startedScreen();
    }

    /** The card list, from the home's "Flashcards". */
    private FCSettingsActivity cardList() throws Exception {
        Launcher.tap(home().getWindow().getDecorView(), "Flashcards");
        return (FCSettingsActivity) Launcher.startedScreen();
    }

    private static List<String> rows(FCSettingsActivity list) {
        return fronts(((CardListAdapter) ((ListView) list.findViewById(R.id.list)).getAdapter()).getCards());
    }

    private static String saved(Activity activity) throws Exception {
        // Reads the saved card file under the fixed name the tests expect, as UTF-8.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "flashcards_12961.json").toPath()), "UTF-8");
    }

    /** Answers the dialog the screen shows last with its positive button (Yes). */
    private static void confirm(FragmentActivity activity) {
        idle(0);
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        ((DialogFragment) shown.get(shown.size() - 1)).getView().findViewById(R.id.common_dialog_btn_positive).performClick();
        idle(0);
    }

    @Test
    public void testTurnsEachCardAndSavesTheAnswers() throws Exception {
        launchBought();
        addCard("cat");
        addCard("dog");
        Activity home = home();

        Launcher.tap(home.getWindow().getDecorView(), "Start test");
        // Gives a second of looper time for the first card to load.
        idle(1000);
        WebView front = home.findViewById(R.id.card_webview_one);
        WebView back = home.findViewById(R.id.card_webview_two);
        List<String> asked = new ArrayList<>();
        for (boolean right : new boolean[]{true, false}) {
            // The card order is not fixed, so the word is read off the front page.
            String word = page(front).contains(">cat<") ? "cat" : "dog";
            assertTrue(page(front), page(front).contains(">" + word + "<"));
            asked.add(word);
            home.findViewById(R.id.btn_turn_card_quiz).performClick();
            // the front page loaded, as the WebView tells its client; the card turns to its article
            shadowOf(front).getWebViewClient().onPageFinished(front, "shdd:/card");
            idle(1000);
            assertEquals(View.VISIBLE, back.getVisibility());
            // The back shows the sample's translation: Katze for cat, Hund for dog.
            assertTrue(page(back).contains(word.equals("cat") ? "Katze" : "Hund"));
            // The first card is answered right, the second wrong.
            home.findViewById(right ? R.id.btn_positive_quiz : R.id.btn_negative_quiz).performClick();
            idle(1000);
        }

        // One right of two.
        assertTrue(page(front).contains("1 out of 2"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_repeat_quiz).getVisibility());
        String saved = saved(home);
        // The first card asked was right, so shown 1 and correct 1; the second has shown 1 and
        // correct 0. Both stay selected and not learned.
        assertTrue(saved, saved.contains("\"front\":\"" + asked.get(0) + "\",\"back\":\"\",\"permanent\":false,\"active\":true,\"selected\":true,\"learned\":false,\"shown\":1,\"correct\":1"));
        assertTrue(saved, saved.contains("\"front\":\"" + asked.get(1) + "\",\"back\":\"\",\"permanent\":false,\"active\":true,\"selected\":true,\"learned\":false,\"shown\":1,\"correct\":0"));
    }

    @Test
    public void cardListSortsSelectsAndDeletesCards() throws Exception {
        launchBought();
        for (String word : new String[]{"dog", "cat", "apple"}) {
            addCard(word);
        }
        // cat answered right once, dog wrong once
        List<Flashcard> cards = new ArrayList<>(LaunchApplication.getInstance().getOrCreateSession().saveState().getCards());
        // Cards are in add order, dog at 0 and cat at 1. Dog is shown once with no correct answer;
        // cat is shown once and answered correctly once.
        cards.get(0).incrementShown();
        cards.get(1).incrementShown();
        cards.get(1).incrementCorrect();
        FCSettingsActivity list = cardList();
        ListView rows = list.findViewById(R.id.list);
        // The list first appears in alphabetical order.
        assertEquals(List.of("apple", "cat", "dog"), rows(list));
        ((RadioButton) list.findViewById(R.id.rb_score_sort)).setChecked(true);
        // By score: dog (0 of 1) comes first, apple (never shown) next and cat (1 of 1) last.
        assertEquals(List.of("dog", "apple", "cat"), rows(list));

        // a tap leaves the card out of tests, saved when the list is left
        rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
        // Calls the fragment's onPause directly, the point where it saves, without leaving the
        // screen.
        list.getSupportFragmentManager().findFragmentById(R.id.settings_fragment).onPause();
        assertTrue(saved(list).contains("\"front\":\"apple\",\"back\":\"\",\"permanent\":false,\"active\":true,\"selected\":false"));

        // checking rows starts the selection; its Delete, confirmed, deletes them
        rows.setItemChecked(0, true);
        // Positions 0 and 2 in score order are dog and cat.
        rows.setItemChecked(2, true);
        // The action mode is read from the fragment's private field actionMode by reflection.
        ActionMode selection = (ActionMode) field(list.getSupportFragmentManager().findFragmentById(R.id.settings_fragment), "actionMode");
        // The title counts the checked rows: 2.
        assertEquals("Delete: 2", selection.getTitle().toString());
        selection.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm(list);
        assertEquals(List.of("apple"), rows(list));
        // The session no longer holds the deleted cards either.
        assertEquals(List.of("apple"), fronts(LaunchApplication.getInstance().getOrCreateSession().saveState().getCards()));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cardListSettingsSelectAllAndExplain() throws Exception {
        launchBought();
        addCard("cat");
        addCard("dog");
        FCSettingsActivity list = cardList();
        ListView rows = list.findViewById(R.id.list);
        // Tapping row 0 unselects it, leaving 1 of 2 cards selected.
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(1, LaunchApplication.getInstance().getOrCreateSession().saveState().getSelectedCount());

        assertTrue(shadowOf(list).clickMenuItem(R.id.select_all));
        assertEquals(2, LaunchApplication.getInstance().getOrCreateSession().saveState().getSelectedCount());
        assertTrue(shadowOf(list).clickMenuItem(R.id.info));
        idle(0);
        List<Fragment> shown = list.getSupportFragmentManager().getFragments();
        // The info dialog is the last fragment added.
        assertTrue(Launcher.visibleTexts(shown.get(shown.size() - 1).getView()).contains("How to use flashcards"));
    }
}
