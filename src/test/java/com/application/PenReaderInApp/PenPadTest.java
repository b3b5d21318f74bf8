/*
 * Robolectric tests of the handwriting pad on the sample word list. openPad launches the list,
 * copies stub English pen data into the app's files directory and picks "Handwriting" from the
 * input-method popup, and the tests then find the PenReaderView by walking the view tree. write
 * replays the native copy-book's strokes as synthetic touches and advances the main looper so the
 * reading reaches the search field. The pad's buttons are private fields read by reflection. The
 * download test instead points the catalogue's server preference at a local server, so the pad
 * opens only after the confirm and success dialogs.
 */
package com.application.PenReaderInApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenRSettingsViews.CBSelectLangViewHandler;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.dictionary.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import localserver.LocalServer;

/** The handwriting pad of the word list's search field: writing, its buttons, copy-book, pen data download. */
@RunWith(RobolectricTestRunner.class)
public class PenPadTest {
    /**
     * Set by openPad or by the download test; choose and searchText read it, so they only work
     * after one of those has launched the list.
     */
    private Activity words;

    /** The sample's word list with its English pen data downloaded, and the pad chosen from the input button. */
    private PenReaderView openPad() throws Exception {
        words = Launcher.launchWithSample();
        // The copy has to come before choose: without the data file, choosing Handwriting brings
        // up the download dialog instead of the pad. Files.copy throws if the target already
        // exists, so openPad can run only once per test.
        Files.copy(new File("stubs/data/pen_en.dat").toPath(), new File(words.getFilesDir(), "pen_en.dat").toPath());
        choose("Handwriting");
        return find(words.getWindow().getDecorView(), PenReaderView.class);
    }

    /**
     * Fires the listener of each popup item whose title matches exactly; if none matches, nothing
     * is chosen. Idling the main looper afterwards runs whatever the choice posted, such as
     * showing the pad or a dialog.
     */
    private void choose(String inputMethod) {
        words.findViewById(R.id.input_method).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(inputMethod)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks the root itself first and returns the first match in child
     * order, or null if there is none; a view that is not a ViewGroup ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapDialogButton(String label) {
        dialogText(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the most recently shown dialog; the wait loop in the download test treats a
     * null result as the dialog not being shown yet.
     */
    private static View dialogText(String text) {
        return Launcher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the calling
     * test rather than skipping the button.
     */
    private static View button(PenReaderView pad, String name) throws ReflectiveOperationException {
        Field field = PenReaderView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(pad);
    }

    /**
     * Points are x,y pairs and at least one pair is needed. With six values: DOWN at (p0,p1) at
     * time, MOVE to (p2,p3) at time+2, MOVE to (p4,p5) at time+4, then UP at (p4,p5) at time+6.
     */
    private static void stroke(View pad, float... points) {
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        int last = points.length - 2;
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + points.length, MotionEvent.ACTION_UP, points[last], points[last + 1], 0));
    }

    /** Writes the letters on the pad as the copy-book of English draws them, 5-unit cells of 20 px, then waits for the reading. */
    private static void write(View pad, String letters) {
        // The book is indexed by letter minus 'a', so only lowercase a to z work. Each letter
        // holds its strokes, and each stroke is a flat x,y array in grid units.
        float[][][] book = NativeFunctionsHolder.crGetCopyBook((char) 1);
        for (int i = 0; i < letters.length(); i++) {
            for (float[] grid : book[letters.charAt(i) - 'a']) {
                float[] points = new float[grid.length];
                for (int p = 0; p < grid.length; p += 2) {
                    // Letters sit 120 px apart from x=20, and y starts at 100. For example, the
                    // second letter (i=1) with grid point (2,3) lands at x=20+120+40=180,
                    // y=100+60=160.
                    points[p] = 20 + 120 * i + 20 * grid[p];
                    points[p + 1] = 100 + 20 * grid[p + 1];
                }
                stroke(pad, points);
            }
        }
        // idleFor moves the looper clock forward by two seconds, so delayed recognition callbacks
        // fire before the test reads the search field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String searchText() {
        return ((EditText) words.findViewById(R.id.search_input)).getText().toString();
    }

    @Test
    public void aWordWrittenOnThePadGoesIntoTheSearchField() throws Exception {
        PenReaderView pen = openPad();

        write(find(pen, InputView.class), "go");

        assertEquals("go", searchText());
    }

    @Test
    public void spaceDeleteAndClearOfThePad() throws Exception {
        PenReaderView pen = openPad();
        InputView pad = find(pen, InputView.class);
        write(pad, "go");

        // The symbol button appends a space after the written word.
        button(pen, "btnSymbol").performClick();
        assertEquals("go ", searchText());
        View delete = button(pen, "btnUndo");
        // The delete button is driven by a touch down, a looper idle and a touch up 50 ms later,
        // not by performClick; this short press removes the trailing space.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("go", searchText());
        // A right-to-left stroke across the pad removes the last letter, turning "go" into "g".
        stroke(pad, 250, 200, 150, 202, 50, 200);
        assertEquals("g", searchText());
        // Clearing also hides the pad.
        button(pen, "btnClear").performClick();
        assertFalse(pen.isShown());
    }

    @Test
    public void theSettingsButtonOfThePadPicksACopyBookLanguage() throws Exception {
        PenReaderView pen = openPad();

        button(pen, "btnSettings").performClick();
        // The settings button only starts an intent; the test builds SelectCBLang from that intent
        // by hand, because Robolectric does not launch started activities itself.
        Activity languages = Robolectric.buildActivity(SelectCBLang.class, shadowOf(words).getNextStartedActivity()).setup().get();
        ListView list = find(languages.getWindow().getDecorView(), ListView.class);
        assertEquals("German", list.getAdapter().getItem(1));
        // Clicking the second entry starts the copy-book letter screen with the language code in
        // its extras; that screen is also built from the captured intent.
        list.performItemClick(null, 1, 1);
        Intent letters = shadowOf(languages).getNextStartedActivity();
        Activity copyBook = Robolectric.buildActivity(PRCopyBookLetter.class, letters).setup().get();

        assertEquals(2, letters.getIntExtra(CBSelectLangViewHandler.EXTRA_LANGUAGE_CODE, 0));
        assertTrue(Launcher.visibleTexts(copyBook.getWindow().getDecorView()).contains("German"));
    }

    @Test
    public void missingPenDataIsDownloadedFromTheServerThenThePadOpens() throws Exception {
        LocalServer server = LocalServer.start();
        // try/finally stops the local server even when an assertion or the wait fails.
        try {
            // commit writes synchronously, so the server URL is in place before the list launches
            // and asks for pen data.
            PrefsFile.getPrefs(RuntimeEnvironment.getApplication(), PrefsFile.Catalog).edit()
                    .putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
            words = Launcher.launchWithSample();
            choose("Handwriting");
            assertNotNull(dialogText(words.getString(R.string.download_penreader_confirm)));
            tapDialogButton(words.getString(R.string.yes));
            // Polls for up to 300 rounds of 10 ms, idling the looper each time so results the
            // download posts can open the success dialog. The loop ends early once that dialog is
            // found; if it never appears, tapping OK fails.
            for (int i = 0; i < 300 && dialogText(words.getString(R.string.download_penreader_success)) == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            tapDialogButton(words.getString(R.string.ok));
        } finally {
            server.stop();
        }
        // After OK, the data file must exist in the files directory with the expected size, and
        // the pad must be visible.
        assertEquals(463, new File(words.getFilesDir(), "pen_en.dat").length());
        assertTrue(find(words.getWindow().getDecorView(), PenReaderView.class).isShown());
    }
}
