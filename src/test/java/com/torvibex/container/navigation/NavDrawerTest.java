/*
 * Drives the dictionary screen's navigation drawer under Robolectric and checks which activity
 * each entry starts. The helper tap finds an entry by its ProductType in the drawer adapter and
 * clicks it through the ExpandableListView. It then returns the next intent recorded by the shadow
 * application, so each call consumes one started intent. The first test checks the entries'
 * labels, taps the entries in a fixed order and leaves the catalogue entry for last, because that
 * one finishes the dictionary screen. The second test reopens the sample from My dictionaries
 * after a new process and checks that the same product instance becomes current.
 */
package com.torvibex.container.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ExpandableListView;

import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.AboutActivity;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.HelpItemsActivity;
import com.torvibex.container.NewsActivity;
import com.torvibex.container.PrivacyPolicyActivity;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.daos_quiz.ui.DoasQuizMainActivity;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The navigation drawer of the dictionary screen over the downloaded sample, and where its entries lead. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

    /** Opens the drawer, taps the entry of the type and lets the drawer close; the screen it starts. */
    private static Intent tap(Activity activity, ProductType type) {
        // The cast requires a MainNavDrawerActivity; any other activity throws ClassCastException
        // before the drawer is touched.
        NavDrawerController drawer = ((MainNavDrawerActivity) activity).getDrawerHelper();
        // Opening without animation and then idling the main looper lets the drawer's posted work
        // run before the adapter and list are read.
        drawer.drawer.openDrawer(drawer.drawerList, false);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = drawer.drawerList;
        for (int g = 0; g < drawer.drawerAdapter.getGroupCount(); g++) {
            DrawerItem group = drawer.drawerAdapter.getGroupItem(g);
            // A group whose own type matches gets its packed group position, and -1 means no match
            // in this group. A matching child overwrites it below, and if several children match,
            // the last one wins.
            long position = group.type == type ? ExpandableListView.getPackedPositionForGroup(g) : -1;
            for (int c = 0; c < group.children.size(); c++) {
                if (group.children.get(c).type == type) {
                    // A child row only has a flat list position once its group is expanded, so
                    // expandGroup must come before getFlatListPosition.
                    list.expandGroup(g);
                    position = ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
            if (position != -1) {
                // The row is identified only by its flat position, and the click is made with no
                // view and an id of 0.
                list.performItemClick(null, list.getFlatListPosition(position), 0);
                drawer.drawer.closeDrawer(list, false);
                // Advancing the looper clock by 500 ms runs delayed work posted by the click or by
                // the close before the started intent is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // getNextStartedActivity removes the intent it returns, so each tap reads the
                // screen that this tap started. If nothing was started it returns null, and
                // screen() then throws.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // Reached when no group and no child in any group has the type.
        throw new AssertionError("no drawer entry " + type);
    }

    /**
     * Only explicit intents have a component. The rate entry's URI intent is therefore checked by
     * its data string rather than through this method.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        Activity words = Launcher.launchWithSample();
        DrawerAdapter entries = ((MainNavDrawerActivity) words).getDrawerHelper().drawerAdapter;
        for (int g = 0; g < entries.getGroupCount(); g++) {
            // A group passes if it has a non-empty label or its type has a title; it fails only
            // when both are missing.
            assertFalse(TextUtils.isEmpty(entries.getGroupItem(g).label) && entries.getGroupItem(g).type.getTitle() == null);
            for (DrawerItem child : entries.getGroupItem(g).children) {
                // A child may also take its text from a Product2, so it counts as labelled if any
                // one of the three sources is present. The message names the failing type.
                assertFalse(child.type.name(), TextUtils.isEmpty(child.label) && child.type.getTitle() == null && !(child.getProduct() instanceof Product2));
            }
        }

        assertEquals(SettingsActivity.class.getName(), screen(tap(words, ProductType.SETTINGS)));
        assertEquals(AboutActivity.class.getName(), screen(tap(words, ProductType.INFO_ACKNOWLEDGEMENTS)));
        assertEquals(NewsActivity.class.getName(), screen(tap(words, ProductType.INFO_NEWS)));
        assertEquals(DoasQuizMainActivity.class.getName(), screen(tap(words, ProductType.GAMES_DOAS_QUIZ)));
        assertEquals(RestorePurchasesFAQActivity.class.getName(), screen(tap(words, ProductType.MY_DICTIONARIES_RESTORE)));
        Intent rate = tap(words, ProductType.INFO_RATE_APP);
        assertEquals("market://details?id=" + words.getPackageName(), rate.getDataString());
        // None of the entries tapped so far finish the dictionary screen, so it can still take the
        // taps that follow.
        assertFalse(words.isFinishing());

        // entries of other drawers, dispatched as they dispatch them
        MenuNavigator.runOrDeferAction(null, words, ProductType.INFO_HELP, null);
        // The intent is read without idling the looper, so with these null arguments the action
        // must start its screen synchronously.
        assertEquals(HelpItemsActivity.class.getName(), screen(shadowOf(words.getApplication()).getNextStartedActivity()));
        MenuNavigator.runOrDeferAction(null, words, ProductType.INFO_PRIVACY_POLICY, null);
        assertEquals(PrivacyPolicyActivity.class.getName(), screen(shadowOf(words.getApplication()).getNextStartedActivity()));

        assertEquals(CatalogoActivity.class.getName(), screen(tap(words, ProductType.FIND_DICTIONARY)));
        // The catalogue entry finishes the dictionary screen, which is why it is tapped last.
        assertTrue(words.isFinishing());
    }

    @Test
    public void myDictionariesOpensTheDownloadedSample() throws Exception {
        Activity previous = Launcher.launchWithSample();
        // The product is looked up before Launcher.newProcess, so assertSame below can show that
        // opening from the drawer makes this very instance current.
        Product2 sample = AppSettings.getInstance().findProduct("12961");
        Launcher.newProcess();

        // The tap goes to the activity from before the new process.
        Intent opened = tap(previous, ProductType.MY_DICTIONARIES_PRODUCT);
        // The intent from the drawer is given to a freshly built WordsActivity, which runs through
        // create, start and resume.
        WordsActivity words = (WordsActivity) org.robolectric.Robolectric.buildActivity(WordsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(sample, LaunchApplication.getCurrentProduct());
        assertTrue(LaunchApplication.isDemoMode());
        // The visible texts must include "book", a word from the sample.
        assertTrue(Launcher.visibleTexts(words.getWindow().getDecorView()).contains("book"));
    }
}
