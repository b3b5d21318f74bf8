/*
 * Tests the seeding of the brand's predefined favourites: the folder tree written to the
 * favourites store, the import dialog shown when favourites are opened while seeding runs, and
 * when seeding runs again. Each test starts from reset process statics with the sample installed
 * and the store emptied. launch imitates a new process start, awaitSeeding waits until BrandSpecs
 * no longer reports loading, and favourites reads a folder straight from the store rather than
 * through the UI.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.favourites.ImportDialog;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.WordListStore;
import com.oup.elt.dicts.bilingual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The brand's predefined favourites (assets/favourites/TopicSearchBr.xml) seeded at the first start of the sample. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesSeedTest {
    private Application app;

    @Before
    public void installTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The statics are reset before installing, so the sample is opened as in a new process.
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        // the product's database stays open for the whole process, so across tests too
        FavoritesStore store = new FavoritesStore(app).open();
        store.clearAll();
        store.close();
    }

    /**
     * newProcess comes first, so each launch is a cold start over the same installed sample and
     * data.
     */
    private WordsActivity launch() throws Exception {
        Launcher.newProcess();
        Intent intent = Launcher.launchIntent(app);
        WordsActivity words = (WordsActivity) Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return words;
    }

    private static void awaitSeeding() throws InterruptedException {
        // Waits at most 500 × 10 ms (5 s). The single idle afterwards applies whatever the seeding
        // posted to the main thread.
        for (int i = 0; i < 500 && BrandSpecs.getInstance().isLoading(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of a favourites folder, alphabetically. */
    private List<String> favourites(String... folder) {
        // The folder arguments form a path: none is the top level, and ("At home", "In the
        // garden") is that subfolder of "At home". The store is opened and closed on each call.
        FavoritesStore store = new FavoritesStore(app).open();
        List<String> names = new ArrayList<>();
        // Ascending alphabetical order ignores case here, as the expected "house", "In the
        // garden", "table" shows.
        try (Cursor rows = store.queryBySort(Arrays.asList(folder), FavoritesActivity.SortOrder.ALPHABET_SORT_ASC)) {
            while (rows.moveToNext()) {
                names.add(WordListStore.decodeFirstPart(rows.getString(rows.getColumnIndexOrThrow("word"))));
            }
        }
        store.close();
        return names;
    }

    @Test
    public void firstStartFillsFavouritesWithTheTopicsFoundInTheDictionary() throws Exception {
        launch();
        awaitSeeding();

        // The top level holds two folders and one word.
        assertEquals(List.of("At home", "At school", "hello"), favourites());
        assertEquals(List.of("book", "school", "word", "write"), favourites("At school"));
        assertEquals(List.of("house", "In the garden", "table"), favourites("At home"));
        assertEquals(List.of("tree", "water"), favourites("At home", "In the garden"));
    }

    @Test
    public void favouritesDuringTheImportShowItsProgressThenOpen() throws Exception {
        // another write holds the store, so the import waits for it
        FavoritesStore busy = new FavoritesStore(app).open();
        // The open transaction holds the database, so the seeding cannot finish and isLoading
        // stays true while the menu is used.
        busy.getDatabase().beginTransaction();
        WordsActivity words = launch();
        assertTrue(BrandSpecs.getInstance().isLoading());

        // While seeding runs, the favourites item shows the import dialog instead of opening the
        // screen.
        shadowOf(words).clickMenuItem(R.id.favorites);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImportDialog);
        TextView open = dialog.findViewById(R.id.after_complete_btn);
        assertEquals(View.GONE, open.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ok).getVisibility());

        // Ending the transaction without marking it successful rolls it back and frees the
        // database, so the import can go on.
        busy.getDatabase().endTransaction();
        busy.close();
        awaitSeeding();
        // Once the import ends, the progress bar is full, OK is hidden and the open button is
        // shown.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.GONE, dialog.findViewById(R.id.ok).getVisibility());
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("Open favourites", open.getText().toString());

        // then the first-use tip of favourites, then the favourites screen
        open.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("Favourites", Launcher.visibleTexts(tip.getWindow().getDecorView()).get(0));
        tip.findViewById(R.id.common_dialog_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user removes a seeded folder. */
    private void removeAtHome() {
        FavoritesStore store = new FavoritesStore(app).open();
        store.deleteWord("At home", new ArrayList<String>());
        store.close();
    }

    @Test
    public void seedsOnceAndAgainOnlyAfterTheFirstPackageReplacement() throws Exception {
        // The first launch seeds, and then the user's deletion removes "At home".
        launch();
        awaitSeeding();
        removeAtHome();

        // A second launch does not seed again, so "At home" stays removed.
        launch();
        awaitSeeding();
        assertEquals(List.of("At school", "hello"), favourites());

        // The package-replaced broadcast is limited to this app's package. After it, the next
        // launch seeds again, bringing back "At home" and the other folders' contents.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        launch();
        awaitSeeding();
        assertEquals(List.of("At home", "At school", "hello"), favourites());
        assertEquals(List.of("book", "school", "word", "write"), favourites("At school"));

        // After a second replacement the deleted folder stays gone, so only the first replacement
        // leads to seeding.
        removeAtHome();
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        launch();
        awaitSeeding();
        assertEquals(List.of("At school", "hello"), favourites());
    }
}
