/*
 * Covers the word-games settings and the alphabet soup game over the bought sample, with the
 * catalogue served by a LocalServer. openSettings starts the server, launches with the bought
 * sample, taps Study and then Word games in the drawer, and returns the settings screen. It must
 * run in each test, because it also sets the server that forgetThePurchase stops. A vocabulary is
 * marked in a separate screen through markCatalogue and read back from stored progress by
 * marked(). The alphabet soup test then spells the answer by tapping letter cells and checks that
 * the win fragment takes the game's place.
 */
package com.torvibex.container.pons_games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.CatalogRepository;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.game_settings.LanguageSettingsHelper;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.dictionary.Launcher;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The word games over the sample's vocabulary (its root folders), opened from the drawer of the brand the local catalogue
 * server names, over the sample bought.
 */
@RunWith(RobolectricTestRunner.class)
public class WordGamesTest {
    private LocalServer server;

    /**
     * Resets billing, stops the server and forgets the served catalogue, so the next test starts
     * with no purchase and no served catalogue.
     */
    @After
    public void forgetThePurchase() throws Exception {
        InAppBillingService.reset();
        server.stop();
        Launcher.forgetCatalogue();
    }

    private SettingsGamesActivity openSettings() throws Exception {
        server = Launcher.serveCatalogue("data/catalog_default_brand.json");
        Launcher.tapInDrawer(Launcher.launchWithBoughtSample(), "Study", "Word games");
        return (SettingsGamesActivity) Launcher.startedScreen();
    }

    /** Marks the vocabulary catalogue in the vocabulary screen the settings open. */
    private static void markCatalogue(Activity vocabulary, String name) {
        // The catalogue is marked by tapping its visible name. Finishing the vocabulary screen
        // returns to the settings screen, which then works with the choice.
        Launcher.tap(vocabulary.getWindow().getDecorView(), name);
        vocabulary.finish();
    }

    /** The fill of a letter cell's background in the cell's state. */
    private static int fill(View cell) {
        // getCurrent takes the drawable for the cell's present state, so the value follows
        // selection; the cast requires it to be a GradientDrawable. getColor gives a
        // ColorStateList, and its default colour is used.
        return ((GradientDrawable) cell.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private static List<String> marked() {
        // Progress is loaded for the sample product from English to German, and the pair's first
        // and second parts are passed to getSelectedItems in that order.
        Pair<JSONArray, JSONArray> progress = LanguageSettingsHelper.loadProgress(Launcher.SAMPLE_PRODUCT, "en", "de");
        List<String> words = new ArrayList<>();
        // Names are kept in the order getSelectedItems returns them, and the test compares them
        // with an alphabetical list.
        for (CatalogRepository.CatalogItem item : LanguageSettingsHelper.getSelectedItems(progress.first, progress.second, "en", "de")) {
            words.add(item.getName());
        }
        return words;
    }

    @Test
    public void settingsChooseTheVocabularyAndTheDirection() throws Exception {
        SettingsGamesActivity settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        // All five game names must be visible together on the settings screen.
        assertTrue(Launcher.visibleTexts(screen).containsAll(List.of("Memory", "Word combinator", "Snake", "Alphabet soup", "Expert test")));

        // a game wants vocabulary first: its dialog opens the choice
        Launcher.tap(screen, "Memory");
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose instanceof GameDialogs.LanguageDialog);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the start of the vocabulary screen posted by the dialog's positive button.
        shadowOf(Looper.getMainLooper()).idle();
        Activity vocabulary = Launcher.startedScreen();
        // The first two visible texts of the vocabulary screen are the catalogue names, in this
        // order.
        assertEquals(List.of("Animals", "Food"), Launcher.visibleTexts(vocabulary.getWindow().getDecorView()).subList(0, 2));
        markCatalogue(vocabulary, "Animals");
        // Marking Animals alone selects exactly these five words.
        assertEquals(List.of("bird", "cat", "cow", "dog", "horse"), marked());

        // the direction chosen is kept for the product
        settings.findViewById(R.id.vartwo).performClick();
        // Clicking vartwo stores "1" under the sample product's id in the settings activity's
        // private preferences.
        assertEquals("1", settings.getPreferences(Context.MODE_PRIVATE).getString(Launcher.SAMPLE_PRODUCT, null));
    }

    @Test
    public void alphabetSoupSpellsTheTranslationFromItsLetters() throws Exception {
        SettingsGamesActivity settings = openSettings();
        // A vocabulary is marked from the settings before any game is tapped, so Alphabet soup is
        // tapped with a vocabulary already chosen.
        settings.findViewById(R.id.settings_change_own_vocabulary).performClick();
        markCatalogue(Launcher.startedScreen(), "Animals");

        Launcher.tap(settings.getWindow().getDecorView(), "Alphabet soup");
        GameActivity game = (GameActivity) Launcher.startedScreen();
        AlphabetSoupFragment soup = (AlphabetSoupFragment) game.getSupportFragmentManager().findFragmentById(R.id.fragment_pons_game);
        // The translations of the five Animals words: the question shown must be one of the keys,
        // and the fragment's "answer" argument must be its value.
        Map<String, String> translations = Map.of("bird", "der Vogel", "cat", "die Katze", "cow", "die Kuh", "dog", "der Hund", "horse", "das Pferd");
        String question = ((TextView) game.findViewById(R.id.question_text_view)).getText().toString();
        String answer = soup.getArguments().getString("answer");
        // the word of the vocabulary marked, asked for its translation
        assertEquals(answer, translations.get(question));
        ViewGroup board = game.findViewById(R.id.answer_layout);
        // The cells are copied so that each used cell can be removed, letting a repeated letter
        // take a different cell. For example, "die Katze" needs two 'e' cells: after the first is
        // clicked and removed, the search for the second 'e' finds another one.
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            cells.add(board.getChildAt(i));
        }
        // the letters stand out from their cells, plain (white letters) and selected (black), and the two fills differ
        TextView first = (TextView) cells.get(0);
        // The plain fill is kept so it can be compared with the fill after selection.
        int plain = fill(first);
        assertNotEquals(first.getCurrentTextColor(), plain);
        first.performClick();
        assertNotEquals(first.getCurrentTextColor(), fill(first));
        assertNotEquals(plain, fill(first));
        // The second click sets the cell back before spelling, so the answer field ends up holding
        // only the spelled letters.
        first.performClick();
        for (char letter : answer.toLowerCase().toCharArray()) {
            for (View cell : cells) {
                // Letters are compared lowercased, and a cell matches only when its whole text is
                // that one character.
                if (((TextView) cell).getText().toString().equals(String.valueOf(letter))) {
                    cell.performClick();
                    cells.remove(cell);
                    break;
                }
            }
        }
        // The field must read exactly the answer argument, case included, even though the cells
        // were matched lowercased.
        assertEquals(answer, ((TextView) game.findViewById(R.id.answer_text_field)).getText().toString());
        game.findViewById(R.id.check_button).performClick();
        // One second of looper time lets delayed work after the check run before the fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.fragment_pons_game) instanceof YouWinFragment);
        // After a win, the game fragment shows just the game's name and a New game option.
        assertEquals(List.of("Alphabet soup", "New game"), Launcher.visibleTexts(game.findViewById(R.id.fragment_pons_game)));
    }
}
