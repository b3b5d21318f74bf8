/*
 * Plays the spelling game over the sample's English package, downloaded from a LocalServer.
 * openTheGame runs before each test: it starts the server, launches with the bought sample, opens
 * the game from the drawer, and downloads English through its dialog, waiting until the English
 * cell is fully opaque. stopTheServer resets the purchase, server and catalogue. startRound picks
 * English and a mode and returns the game screen, asked reads the round's words, and play answers
 * them with two seconds of looper time before each answer. The tests cover the score and time, a
 * word list built from the results, and a round that survives leaving the app and coming back.
 */
package com.torvibex.container.spell_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.vending.billing.InAppBillingService;
import com.oup.elt.dicts.bilingual.R;
import com.evrivo.core.db.FavoritesStore;
import com.torvibex.dictionary.Launcher;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The spelling game over the sample's English game package (stubs/data/ENSP.sdc), opened from the drawer of the brand the
 * local catalogue server names, the package downloaded from that server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellingGameTest {
    /**
     * The start screen set by openTheGame; every helper reads its views from it.
     */
    private SpellGameStartActivityCat start;

    private LocalServer server;

    @Before
    public void openTheGame() throws Exception {
        server = Launcher.serveCatalogue("data/catalog_default_brand.json");
        Launcher.tapInDrawer(Launcher.launchWithBoughtSample(), "Study", "Spelling game");
        start = (SpellGameStartActivityCat) Launcher.startedScreen();
        // English, whose package is not on the device yet: its dialog downloads it
        GridView languages = start.findViewById(R.id.languages);
        // Grid position 1 is English and position 0 is another language; the item is clicked with
        // the English cell, position 1 and id 1.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // Polls until the English cell's alpha reaches 1, which the test takes as the package
        // being ready.
        Launcher.idleUntil(() -> languages.getChildAt(1).getAlpha() == 1f);
    }

    @After
    public void stopTheServer() throws Exception {
        InAppBillingService.reset();
        server.stop();
        Launcher.forgetCatalogue();
    }

    /** Chooses English in the language grid, the mode, and starts; the game screen that opens. */
    private GameActivity startRound(int mode) throws Exception {
        GridView languages = start.findViewById(R.id.languages);
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        start.findViewById(mode).performClick();
        // Checked before the click, so a disabled Start fails here with a clear assertion rather
        // than at the cast below.
        assertTrue(start.findViewById(R.id.buttonStart).isEnabled());
        start.findViewById(R.id.buttonStart).performClick();
        return (GameActivity) Launcher.startedScreen();
    }

    /** The words the round asks, in its order (a player hears them). */
    private static String[] asked(GameActivity game) {
        // The fragment's "answers" argument holds the words in the order the round asks them.
        return game.getSupportFragmentManager().findFragmentById(R.id.fragment_parent).getArguments().getStringArray("answers");
    }

    /** Types each answer after listening a while (null: skips the question). */
    private static void play(GameActivity game, String... typed) {
        for (String answer : typed) {
            // Two seconds pass before each answer; this is where the round time in the results
            // comes from.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (answer == null) {
                // A null answer clicks skip instead of typing.
                game.findViewById(R.id.skip_button).performClick();
            } else {
                ((EditText) game.findViewById(R.id.spelling_game_answer_field)).setText(answer);
                game.findViewById(R.id.spelling_game_next_button).performClick();
            }
        }
        // A final idle lets the results screen build before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsARoundOfThePackageWordsAndSeesTheResults() throws Exception {
        GridView languages = start.findViewById(R.id.languages);
        // the sample has English game data only
        assertEquals(1f, languages.getChildAt(1).getAlpha(), 0);
        // The language without game data stays dimmed at 0.3.
        assertEquals(0.3f, languages.getChildAt(0).getAlpha(), 0);
        GameActivity game = startRound(R.id.full_dict);
        String[] words = asked(game);
        // A full-dictionary round asks ten words.
        assertEquals(10, words.length);

        // one wrong, one skipped and asked again at the end
        play(game, words[0], "x", null, words[3], words[4], words[5], words[6], words[7], words[8], words[9], words[2]);

        List<String> results = Launcher.visibleTexts(game.getWindow().getDecorView());
        assertEquals("You scored 9/10!", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("Time: 22.0"));
        // A wrong-answer row reads the typed text, two spaces, then the correct word.
        assertEquals("x  " + words[1], results.get(3));
        assertFalse(game.findViewById(R.id.spelling_game_congrats).isShown());
        // Ten English entries are recorded in the progress, one per word asked.
        assertEquals(10, game.progressHelper.countLanguage("engl"));
    }

    @Test
    public void wordsAddedFromTheResultsMakeTheChangedWordsRound() throws Exception {
        start.findViewById(R.id.changed_words).performClick();
        // With changed_words chosen and no words added yet, Start stays disabled.
        assertFalse(start.findViewById(R.id.buttonStart).isEnabled());
        GameActivity game = startRound(R.id.full_dict);
        String[] words = asked(game);
        play(game, words);
        // All ten words answered correctly show the congratulations view.
        assertTrue(game.findViewById(R.id.spelling_game_congrats).isShown());
        LinearLayout rows = game.findViewById(R.id.spelling_game_results_markers);
        // The first two result rows are added to the spelling list and become the changed-words
        // round.
        rows.getChildAt(0).findViewById(R.id.add_to_spelling).performClick();
        rows.getChildAt(1).findViewById(R.id.add_to_spelling).performClick();

        GameActivity custom = startRound(R.id.changed_words);
        String[] listed = asked(custom);
        // Compared as sets, because the custom round may ask the two words in either order.
        assertEquals(Set.of(words[0], words[1]), Set.of(listed));
        play(custom, listed[0], listed[1]);
        assertEquals("You scored 2/2!", Launcher.visibleTexts(custom.getWindow().getDecorView()).get(0));
    }

    @Test
    public void aRoundLeftAndTakenUpAgainRecordsItsAnswersAndTheFavouritesAdded() throws Exception {
        GridView languages = start.findViewById(R.id.languages);
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        start.findViewById(R.id.buttonStart).performClick();
        // The intent is taken directly so that an ActivityController can drive the game screen's
        // lifecycle later.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class, next).setup();
        GameActivity game = screen.get();
        String[] words = asked(game);
        play(game, words[0], words[1]);
        // the user goes home and comes back to the round
        screen.pause().stop().restart().start().resume();
        play(game, Arrays.copyOfRange(words, 2, words.length));
        assertEquals("You scored 10/10!", Launcher.visibleTexts(game.getWindow().getDecorView()).get(0));
        // Ten entries show that the answers given both before and after the pause were recorded.
        assertEquals(10, game.progressHelper.countLanguage("engl"));

        // and again on the results, then adds the first word to the favourites
        screen.pause().stop().restart().start().resume();
        FavoritesStore favourites = new FavoritesStore(game).open();
        // The favourites count is taken before the click so the check below can compare against
        // it.
        long before = DatabaseUtils.queryNumEntries(favourites.getDatabase(), "favorites");
        LinearLayout rows = game.findViewById(R.id.spelling_game_results_markers);
        rows.getChildAt(0).findViewById(R.id.icon_favourites).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click on the first row's favourites icon adds exactly one row to the favorites
        // table.
        assertEquals(before + 1, DatabaseUtils.queryNumEntries(favourites.getDatabase(), "favorites"));
        favourites.close();
    }
}
