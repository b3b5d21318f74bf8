/*
 * Checks buying, prices and restoring with Robolectric and the in-app billing service class, which
 * leaves purchases unpaid unless a test calls approvePurchase. Its static helpers, also used by
 * LicenceTest, do several jobs: they build the catalogue from the launcher with the policy
 * accepted, read visible texts, and tap drawer items through the list's own click listener. They
 * also poll background work while idling the main looper, and answer the store's purchase screen
 * by building it and feeding its result back. Before each test, billing and the process are reset,
 * and the sample product whose licence and access mode the tests check is looked up.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.evrivo.core.Dictionary;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.DrawerAdapter;
import com.torvibex.container.navigation.DrawerItemClickListener;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Buying, prices and restoring from the screens the app starts with; the store stand-in leaves
 * everything unpaid unless the test itself approves a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Product2 sample;

    @Before
    public void newProcess() throws Exception {
        // Billing is reset before the new process, so no approval or price from an earlier test
        // applies.
        InAppBillingService.reset();
        Launcher.newProcess();
        sample = AppSettings.getInstance().findProduct(Launcher.SAMPLE_PRODUCT);
    }

    /** The launcher with nothing installed opens the catalogue (under the privacy policy, accepted). */
    static CatalogoActivity catalogue() throws Exception {
        return catalogueScreen().get();
    }

    /**
     * Builds the launcher activity from the launch intent, idles, and accepts the policy. The next
     * started intent must name the catalogue, which is then built and set up. The controller is
     * returned so tests can drive the catalogue's lifecycle.
     */
    static ActivityController<CatalogoActivity> catalogueScreen() throws Exception {
        Intent intent = Launcher.launchIntent(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.acceptPolicy();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CatalogoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CatalogoActivity> screen = Robolectric.buildActivity(CatalogoActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static List<String> texts(Activity activity) {
        return Launcher.visibleTexts(activity.getWindow().getDecorView());
    }

    static List<String> texts(Dialog dialog) {
        return Launcher.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Opens the drawer, taps the item of the type (a group, or a child of a group), and lets the drawer close. */
    static void tapDrawer(MainNavDrawerActivity activity, ProductType type) {
        NavDrawerController drawer = activity.getDrawerHelper();
        ExpandableListView list = drawer.drawerList;
        DrawerAdapter adapter = (DrawerAdapter) list.getExpandableListAdapter();
        // the list's own click listener, as a tap on the row reaches it
        DrawerItemClickListener tap = ReflectionHelpers.getField(list, "mOnChildClickListener");
        drawer.drawer.openDrawer(list, false);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // c starts at -1: -1 stands for the group row itself and 0 onward for its children, so
            // groups and children are searched in one loop.
            for (int c = -1; c < adapter.getChildrenCount(g); c++) {
                // The first match in group order wins. For example, a type that is the second
                // child of group 0 calls onChildClick with g 0 and c 1.
                if ((c < 0 ? adapter.getGroupItem(g) : adapter.getChildItem(g, c)).type == type) {
                    if (c < 0) {
                        // The row view is passed as null and the position doubles as the id, so
                        // the listener must work without the row view.
                        tap.onGroupClick(list, null, g, g);
                    } else {
                        tap.onChildClick(list, null, g, c, c);
                    }
                    // Closing without animation and idling lets the work the tap posted, such as
                    // starting a screen, run before the caller continues.
                    drawer.drawer.closeDrawer(list, false);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError(type + " is not in the drawer");
    }

    /** Runs the main thread until the background work the condition waits for is done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 300 rounds of a 10 ms sleep plus a looper idle, about 3 s plus idle time.
        // Sleeping gives background threads real time, and idling runs what they posted.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that became true in the last round still passes; the
        // final idle runs work posted as it finished.
        assertTrue("still waiting", done.call());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store's purchase screen the app opened for its result, answered and closed. */
    private static void answerStore(Activity activity) {
        // The app must have started the billing purchase activity for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Billing.PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
        // Only create is run; the purchase activity must finish in onCreate, with its result
        // already set.
        Activity store = Robolectric.buildActivity(Billing.PurchaseActivity.class, request.intent).create().get();
        assertTrue(store.isFinishing());
        // The store's result code and intent are delivered back to the requesting activity, as
        // onActivityResult would receive them.
        shadowOf(activity).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingADictionaryEndsUnpaid() throws Exception {
        CatalogoActivity catalogue = catalogue();

        Launcher.click(catalogue.getWindow().getDecorView(), "Buy the full dictionary");
        answerStore(catalogue);

        assertFalse(sample.isLicensed());
        // Without an approval, the store's answer leaves the sample in DEMO and the buy offer on
        // screen.
        assertEquals(LaunchApplication.AccessMode.DEMO, LaunchApplication.AccessMode.fromProduct(sample));
        assertTrue(texts(catalogue).toString(), texts(catalogue).contains("Buy the full dictionary"));
    }

    @Test
    public void aPurchaseTheStoreApprovesUnlocksTheDictionary() throws Exception {
        CatalogoActivity catalogue = catalogue();
        // The approval is given before the click, as the store screen answers as soon as it is
        // created.
        InAppBillingService.approvePurchase(sample.id);

        Launcher.click(catalogue.getWindow().getDecorView(), "Buy the full dictionary");
        answerStore(catalogue);

        assertEquals(LicenseType.IN_APP, LicenseType.typeOf(sample));
        assertEquals(LaunchApplication.AccessMode.FULL, LaunchApplication.AccessMode.fromProduct(sample));
        assertFalse(texts(catalogue).toString(), texts(catalogue).contains("Buy the full dictionary"));
    }

    @Test
    public void theCatalogueShowsTheStorePriceAndALaterDiscount() throws Exception {
        // The first argument is the formatted price, which is the text the buy button shows.
        InAppBillingService.setPrice(sample.id, "€10.00", 10000000, "EUR");
        ActivityController<CatalogoActivity> screen = catalogueScreen();
        waitFor(() -> !CheckManager.getInstance().isRunning());
        assertTrue(texts(screen.get()).toString(), texts(screen.get()).contains("Buy for €10.00"));

        // the store sells it for less; a day after the last check the user comes back to the catalogue
        InAppBillingService.setPrice(sample.id, "€5.00", 5000000, "EUR");
        // The screen is paused and stopped before the sync time is cleared, then restarted, so the
        // catalogue's return path checks the price again.
        screen.pause().stop();
        // Setting the last sync time to 0 makes the last check look older than a day, so the price
        // is fetched again.
        PrefsFile.getPrefs(screen.get(), PrefsFile.BuyState).edit().putLong("in_app_price_last_synchronize_time", 0).apply();
        screen.restart().start().resume();
        waitFor(() -> !CheckManager.getInstance().isRunning());

        // The new price and the former one appear in one text on two lines, the new price first.
        assertTrue(texts(screen.get()).toString(), texts(screen.get()).contains("€5.00\n€10.00"));
        assertFalse(sample.isLicensed());
    }

    @Test
    public void theStartUpCheckTimerLeavesTheUsersOwnRestoreRunning() throws Exception {
        CatalogoActivity catalogue = catalogue();
        // the user's restore (as the restore buttons start it); its answers wait on the main thread
        Utils.restorePurchases(catalogue, false, null);
        // The check's callback returns null; what matters here is the check's timer.
        new SerialCheckController(result -> null).start(catalogue);
        Thread.sleep(600); // the check's timer fires meanwhile

        // Once the restore has finished, the latest dialog, its progress dialog, must no longer be
        // showing.
        waitFor(() -> ProductRegistry.getInstance().isRestored());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restoringFromADemoArticleFindsNothingToRestore() throws Exception {
        WordsActivity words = (WordsActivity) Launcher.launchWithSample();
        Dictionary dictionary = words.engine.getDefaultDictionary();
        // Looks up the index of "house" in the default dictionary's word list from position 0 and
        // opens that word's article.
        Utils.openArticle(words, dictionary.getWordItemAt(0, dictionary.getEngine().getWordIndexInList("house", 0)));
        Activity article = Launcher.startedScreen();
        // the engine's worker loads the article, with its demo panel, and posts it to the main thread
        waitFor(() -> texts(article).contains("Restore purchases"));

        Launcher.click(article.getWindow().getDecorView(), "Restore purchases");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is the latest dialog and carries the same text as the button.
        assertTrue(texts(progress).toString(), texts(progress).contains("Restore purchases"));
        waitFor(() -> ProductRegistry.getInstance().isRestored());

        assertFalse(progress.isShowing());
        // With nothing to restore, the app stays in demo mode and the article still offers the
        // purchase.
        assertTrue(LaunchApplication.isDemoMode());
        assertFalse(sample.isLicensed());
        assertTrue(texts(article).toString(), texts(article).contains("Buy the full dictionary"));
    }
}
