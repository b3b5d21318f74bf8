/*
 * Checks the brand choices this app package makes, as they appear on the sample's word list. Setup
 * builds whichever activity the launch intent names, treats it as the word list, and accepts the
 * privacy policy dialog shown on first start. One test reads the brand setting, the branding hook,
 * the action bar, the first rows, the menu, the search input popup and the drawer groups. The
 * other checks that the History menu item shows a first-use tip once before opening History, and
 * that later clicks open History directly.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.FavouritesBrandingHook;
import com.evrivo.branding.drawer.DemoNavDrawer;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The brand profile of this app package, as the word list of the sample shows it. */
@RunWith(RobolectricTestRunner.class)
public class BrandProfileTest {
    private Application app;
    private WordsActivity words;

    @Before
    public void launchWithTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        Intent intent = Launcher.launchIntent(app);
        // Launcher.launcherClass picks the activity class from the launch intent, and the cast
        // requires it to be WordsActivity.
        words = (WordsActivity) Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the privacy policy of the first start, accepted
        Launcher.click(Launcher.startedScreen().getWindow().getDecorView(), "OK");
    }

    /**
     * Collects every item's title in menu order, whether the item is visible or not.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Builds each group's collapsed view, with no view to reuse, and joins the visible texts of
     * all groups in group order.
     */
    private List<String> drawerGroups() {
        ExpandableListView list = words.getDrawerHelper().drawerList;
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groups.addAll(Launcher.visibleTexts(adapter.getGroupView(i, false, null, list)));
        }
        return groups;
    }

    @Test
    public void wordListRunsThePackagesOwnBrand() {
        assertEquals("OXFORD_BILINGUAL", AppSettings.getInstance().getBrand());
        assertTrue(BrandSpecs.getInstance() instanceof FavouritesBrandingHook);

        // the bar: no dictionary title, the product under it; rows: headword and short translation
        assertEquals("", words.getSupportActionBar().getTitle().toString());
        assertEquals(LaunchApplication.getCurrentProduct().getTitle(), words.getSupportActionBar().getSubtitle().toString());
        List<String> texts = Launcher.visibleTexts(words.getWindow().getDecorView());
        // The first visible text is skipped; the next four must be the first two rows, each a
        // headword followed by its short translation.
        assertEquals(List.of("book", "das Buch", "child", "das Kind"), texts.subList(1, 5));

        // the direction is switched from the bar's language view, not from a flag item in the menu
        Menu menu = shadowOf(words).getOptionsMenu();
        assertFalse(menu.findItem(R.id.direction).isVisible());
        assertTrue(menu.findItem(R.id.favorites).isVisible());
        assertTrue(menu.findItem(R.id.history).isVisible());

        // the brand's search sources (no camera input), then its search types
        words.findViewById(R.id.input_method).performClick();
        // The order matters: first the input sources, then the search types, all in one popup
        // menu.
        assertEquals(List.of("Voice input", "Handwriting", "Paste from clipboard",
                        "Headword search", "Full-text search", "Wildcard search", "Similar words", "Anagrams"),
                titles(ShadowPopupMenu.getLatestPopupMenu().getMenu()));

        // the demo drawer: news after the quiz
        assertTrue(words.getDrawerHelper() instanceof DemoNavDrawer);
        // Each group title counts as one text, so these six entries mean six groups with one
        // visible text each, in this order.
        assertEquals(List.of("My dictionaries", "Find a dictionary", "Information", "Quiz", "News", "Settings"), drawerGroups());
    }

    @Test
    public void firstUseTipShowsOnceThenTheAction() {
        // The first click on History only shows the tip, and no activity starts yet.
        shadowOf(words).clickMenuItem(R.id.history);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(List.of("History", "Words you looked up are kept in your history.", "Got it"),
                Launcher.visibleTexts(tip.getWindow().getDecorView()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The tip's positive button is the one that goes on to start HistoryActivity.
        tip.findViewById(R.id.common_dialog_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The second click opens History directly.
        shadowOf(words).clickMenuItem(R.id.history);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first tip, so no second tip was created.
        assertSame(tip, ShadowDialog.getLatestDialog());
    }
}
