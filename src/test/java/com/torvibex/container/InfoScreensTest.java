/*
 * Drives the information screens through Robolectric: the additional lists with breadcrumbs, back
 * navigation and article pages on phone and tablet, the help screen's two rows, the privacy policy
 * at first start, a catalogue whose brand has no policy address, the acknowledgements, and the
 * info articles of a bought dictionary. Each test starts from a fresh launcher process. List taps
 * and article loads are driven by idling the main looper. Article text is read from the last HTML
 * the shadowed WebView was given.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.branding.BrandSpecs;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The additional lists, help and the privacy policy at first start. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * The application of the current test, set before each test; its shadow yields the activities
     * the screens start.
     */
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        // the brand keeps the lists of the dictionary it saw last
        BrandSpecs.resetInstance();
    }

    /**
     * Runs the tasks already queued on the main looper, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the index among the list's attached child views, not the adapter position, of the
     * first row whose visible texts include the text. Fails with the list's texts when no attached
     * row has it, for example when the row is scrolled off.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Launcher.visibleTexts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + Launcher.visibleTexts(list));
    }

    private static void tap(ListView list, String text) {
        int i = position(list, text);
        // The adapter position is the child index plus the first visible position, so the right
        // item is clicked even in a scrolled list; the id passed is 0.
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        // Advances the main looper clock by 100 ms, so work the click posts with a delay up to
        // that also runs before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void additionalListsOpenWithBreadcrumbsDownToTheirTexts() throws Exception {
        Activity words = Launcher.launchWithSample();
        // The first argument is null; the action taken from the words screen must start the lists
        // screen, which is cast from what startedScreen yields.
        MenuNavigator.runOrDeferAction(null, words, ProductType.WISSENSWERTES, null);
        WissenwertesActivity lists = (WissenwertesActivity) Launcher.startedScreen();
        ListView list = (ListView) lists.findViewById(R.id.list);
        List<String> shown = Launcher.visibleTexts(list);
        assertTrue(shown.toString(), shown.contains("Grammar") && shown.contains("Abbreviations"));

        tap(list, "Grammar");
        // After entering the folder, the first breadcrumb text must end in " / Grammar", whatever
        // root label precedes it.
        List<String> crumbs = Launcher.visibleTexts(lists.findViewById(R.id.bread_crumbs_view));
        assertTrue(crumbs.toString(), crumbs.get(0).endsWith(" / Grammar"));
        // Irregular verbs is a row inside the Grammar folder; tapping it starts an article screen
        // whose loaded page is checked.
        tap(list, "Irregular verbs");
        assertTrue(article(Launcher.startedScreen()).contains("irregularly"));

        // back goes up to the top level, whose entry after the folder opens its own text
        lists.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling lets the list show the top level again before Abbreviations is searched among its
        // rows.
        idle();
        tap(list, "Abbreviations");
        // The > and < around the word make the check match an element's whole text in the markup,
        // not an attribute value.
        assertTrue(article(Launcher.startedScreen()).contains(">somebody<"));
    }

    @Test
    public void helpOffersTheGuideAndTheSupportMail() throws Exception {
        Activity words = Launcher.launchWithSample();
        MenuNavigator.runOrDeferAction(null, words, ProductType.INFO_HELP, null);
        HelpItemsActivity help = (HelpItemsActivity) Launcher.startedScreen();
        List<String> rows = Launcher.visibleTexts(help.findViewById(R.id.items_layout));
        // There are exactly two rows: the first must open the help guide, the second a mail
        // intent.
        assertEquals(2, rows.size());

        SettingsActivityTest.tap(help.getWindow().getDecorView(), rows.get(0));
        // getNextStartedActivity removes the intent it returns, so each tap is checked against its
        // own intent.
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SettingsActivityTest.tap(help.getWindow().getDecorView(), rows.get(1));
        Intent mail = shadowOf(app).getNextStartedActivity();
        // The scheme-specific part of the mail URI is the recipient address.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void theFirstStartShowsThePrivacyPolicyUntilAccepted() throws Exception {
        // the shipped catalogue asks for the policy: the first start shows it on top
        Launcher.launchWithSample();
        Activity policy = Launcher.startedScreen();
        assertTrue(policy instanceof OnStartPrivacyPolicyActivity);
        // Clicking OK accepts the policy; the policy screen must then be finishing.
        Launcher.click(policy.getWindow().getDecorView(), "OK");
        assertTrue(policy.isFinishing());

        // accepted, the next start goes straight to the word list; the policy opens where the code offers it
        Activity words = Launcher.launchWithSample();
        // No activity is queued after the second launch, so the accepted policy is not shown
        // again.
        assertNull(shadowOf(app).getNextStartedActivity());
        MenuNavigator.runOrDeferAction(null, words, ProductType.INFO_PRIVACY_POLICY, null);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrandWithoutAPolicyAddressOffersNoPolicyInTheDrawer() throws Exception {
        // The served catalogue replaces the shipped one for this test; the finally block stops the
        // server and forgets the catalogue, so later tests are unaffected.
        LocalServer server = Launcher.serveCatalogue("data/catalog_default_brand.json");
        try {
            Activity words = Launcher.launchWithSample();
            Launcher.tapInDrawer(words, "Information", "About the software");
            NavDrawerController drawer = ((MainNavDrawerActivity) words).getDrawerHelper();
            // The drawer is opened afresh without animation, and the looper is idled so its rows
            // are laid out before they are read.
            drawer.drawer.openDrawer(drawer.drawerList, false);
            idle();
            List<String> rows = Launcher.visibleTexts(drawer.drawerList);
            assertTrue(rows.toString(), rows.contains("About the software") && !rows.contains("Privacy policy"));
        } finally {
            server.stop();
            Launcher.forgetCatalogue();
        }
    }

    @Test
    public void theAcknowledgementsShowTheirText() throws Exception {
        Launcher.tapInDrawer(Launcher.launchWithSample(), "Information", "Acknowledgements");
        Activity about = Launcher.startedScreen();
        // Both the title and the acknowledgements string resource must appear on the screen.
        assertEquals("Acknowledgements", about.getTitle().toString());
        assertTrue(Launcher.visibleTexts(about.getWindow().getDecorView()).contains(about.getString(R.string.acknowledgements_text)));
    }

    @Test
    public void theInfoArticlesOfTheBoughtDrawerShowTheirTexts() throws Exception {
        try {
            Activity words = Launcher.launchWithBoughtSample();
            Launcher.tapInDrawer(words, "Information", "Help");
            assertTrue(article(Launcher.startedScreen()).contains(">translation<"));
            // Abbreviations is tapped at the drawer's top level, not under Information.
            Launcher.tapInDrawer(words, "Abbreviations");
            assertTrue(article(Launcher.startedScreen()).contains(">something<"));
        } finally {
            // The reset runs even when an assertion fails, so billing state used by the bought
            // launch does not reach later tests.
            InAppBillingService.reset();
        }
    }

    /** The page of an article screen, once loaded. */
    private static String article(Activity screen) throws InterruptedException {
        // The article lives in the fragment with id translation_fragment, and its WebView holds
        // the loaded page.
        WebView page = ((TranslationFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.translation_fragment)).getWebView();
        // Waits until the page has been given data with a base URL, since the load can arrive
        // after the screen has started.
        Launcher.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land-mdpi")
    public void onATabletTheAdditionalListsShowTheTextBesideTheList() throws Exception {
        Activity words = Launcher.launchWithSample();
        MenuNavigator.runOrDeferAction(null, words, ProductType.WISSENSWERTES, null);
        WissenwertesActivity lists = (WissenwertesActivity) Launcher.startedScreen();
        tap((ListView) lists.findViewById(R.id.list), "Abbreviations");
        WebView page = lists.translationFragment.getWebView();
        // The wait checks for the article's own text, so the load of any other page does not end
        // it early.
        Launcher.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">somebody<"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">somebody<"));
    }
}
