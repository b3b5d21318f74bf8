/*
 * Drives CatalogoActivity over the shipped catalog.json, covering first-run browsing, category and
 * language filters, the demo and product screens, a catalogue reloaded from a LocalServer, and
 * moving and deleting bases in MANAGE mode. Each test starts a new process through Launcher and
 * deletes any sample base left on internal storage, and forgetVolumes drops the cached storage
 * volumes afterwards. The catalogue helper builds the activity with a mode extra and idles the
 * main looper, so queued work has run before assertions. Tests that serve another catalogue write
 * the shipped JSON back through AppSettings.update in finally, so it is restored even when an
 * assertion fails.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.LanguageSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.layout.AssetHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import localserver.LocalServer;

/** The catalogue over the shipped catalogue settings, its filters, and the user's bases in MANAGE mode. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoActivityTest {
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        // no base left on the device by an earlier start
        for (CatalogItem item : sample().getAllItems()) {
            // Both the demo and the full item are deleted, and then the resolved files are
            // cleared, so DownloadManager cannot answer from a path it resolved before the
            // deletion.
            DownloadManager.getDictFile(item, StorageVolumes.internalVolume).delete();
        }
        DownloadManager.clearResolvedFiles();
    }

    @After
    public void forgetVolumes() {
        // Volumes are cached, and one test marks an external card mounted and removable; clearing
        // the cache after each test keeps that card out of later ones.
        StorageVolumes.clearCache();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, such as those an activity queues while
        // starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CatalogoActivity catalogue(String mode) {
        // mode is the EXTRA_MODE value; these tests pass NORMAL or MANAGE.
        Intent intent = new Intent(app, CatalogoActivity.class).putExtra(CatalogoFragment.EXTRA_MODE, mode);
        CatalogoActivity activity = Robolectric.buildActivity(CatalogoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static ListView list(CatalogoActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The English-German sample with id 12961, the single product of the shipped catalogue, as the
     * one-row list shows.
     */
    private static Product2 sample() {
        return AppSettings.getInstance().findProduct("12961");
    }

    @Test
    public void firstRunBrowsesTheCatalogueAndOpensAProduct() throws Exception {
        // Starts from the launcher intent as a first run would, and the policy must be accepted
        // before the catalogue screen appears.
        Intent intent = Launcher.launchIntent(app);
        Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup();
        idle();
        Launcher.acceptPolicy();
        CatalogoActivity catalogue = (CatalogoActivity) Launcher.startedScreen();

        ListView list = list(catalogue);
        // One row, showing the New badge and both the buy and download actions, because no base is
        // on the device yet.
        assertEquals(1, list.getCount());
        List<String> row = Launcher.visibleTexts(list.getChildAt(0));
        assertTrue(row.toString(), row.contains("English-German Sample Dictionary"));
        assertTrue(row.toString(), row.contains("New"));
        assertTrue(row.toString(), row.contains("Buy the full dictionary"));
        assertTrue(row.toString(), row.contains("Download dictionary"));

        // Tapping the row starts ProductActivity with the product's id in the product_id extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("12961", opened.getStringExtra("product_id"));
    }

    @Test
    public void aCategoryNarrowsTheListAndAnEmptyOneFallsBackToAll() throws Exception {
        CatalogoActivity catalogue = catalogue("NORMAL");

        // Choosing a category finishes the current catalogue and starts a new one, and the chosen
        // filter is saved where getSavedFilter reads it.
        MenuNavigator.runOrDeferAction(null, catalogue, ProductType.FIND_DICTIONARY_STATE, CatalogFilter.CatalogFilterType.NEWED);
        CatalogoActivity narrowed = (CatalogoActivity) Launcher.startedScreen();
        assertTrue(catalogue.isFinishing());
        assertEquals(CatalogFilter.CatalogFilterType.NEWED, CatalogFilter.getSavedFilter());
        assertEquals(sample(), list(narrowed).getItemAtPosition(0));

        // no verb tables in the catalogue: the filter goes back to ALL, and stays there
        MenuNavigator.runOrDeferAction(null, narrowed, ProductType.FIND_DICTIONARY_STATE, CatalogFilter.CatalogFilterType.VERBTABELLEN);
        // The fallback is checked on both the saved filter and the list: ALL again lists the
        // single product.
        CatalogoActivity all = (CatalogoActivity) Launcher.startedScreen();
        assertEquals(CatalogFilter.CatalogFilterType.ALL, CatalogFilter.getSavedFilter());
        assertEquals(1, list(all).getCount());
    }

    @Test
    public void languagePairsMatchEitherWayElseNotFoundWithRowsPerLanguage() {
        CatalogoActivity catalogue = catalogue("NORMAL");
        // one product: the language header needs more than ten
        assertEquals(View.GONE, catalogue.findViewById(R.id.lang).getVisibility());

        LanguageSelector selector = LanguageSelector.getInstance();
        List<Product2> products = AppSettings.getInstance().getProducts();
        // Pairs of a language key and a string resource; the first is the all-languages key, and
        // the second, from the sample, resolves to English.
        List<android.util.Pair<String, Integer>> languages = selector.getLanguages(catalogue.getResources(), products, CatalogFilter.CatalogFilterType.ALL);
        assertEquals("_all_languages", languages.get(0).first);
        assertEquals("English", catalogue.getString(languages.get(1).second));
        // The selector is a singleton, so finally sets both languages back to all even if an
        // assertion fails.
        try {
            selector.setSourceLanguage("de");
            selector.setTargetLanguage("en");
            // The pair de to en still matches the English-German sample, so the filter accepts a
            // pair in either direction.
            assertEquals(products, selector.filterByLanguages(products));

            selector.setTargetLanguage("de");
            // With de to de, nothing matches, so three rows come back for one product: a
            // lang_not_found row, a row named de, and then the sample.
            List<Product2> rows = selector.filterByLanguages(products);
            assertEquals(3, rows.size());
            assertEquals("lang_not_found", rows.get(0).id);
            assertEquals("de", rows.get(1).name);
            assertEquals(sample(), rows.get(2));
        } finally {
            selector.setSourceLanguage("_all_languages");
            selector.setTargetLanguage("_all_languages");
        }
    }

    @Test
    public void nothingIsBundledSoTheSampleBaseIsMissedUntilDownloaded() throws Exception {
        CatalogItem demo = sample().getItem(true);
        // No bundled asset matches the demo's variant and archive name, so the demo base counts as
        // MISSED until a file exists on the device.
        assertNull(AssetHelper.findAssetFile(app, demo.getVariant(), demo.getArchiveName()));
        assertEquals(DownloadManager.DownloadState.MISSED, DownloadManager.getInstance().getDownloadState(sample(), demo));
        // a bundled base is found by its name in any case
        assertEquals("fonts/DejaVuSans.ttf", AssetHelper.findAssetFile(app, "fonts", "dejavusans.TTF"));

        // installSample places only the demo base, so the full item, getItem(false), stays MISSED.
        Launcher.installSample();
        assertEquals(DownloadManager.DownloadState.DOWNLOADED, DownloadManager.getInstance().getDownloadState(sample(), demo));
        assertEquals(DownloadManager.DownloadState.MISSED, DownloadManager.getInstance().getDownloadState(sample(), sample().getItem(false)));
    }

    @Test
    public void theDemoButtonDownloadsTheDemoBaseThenOpensTheDictionaryInDemo() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            // Catalogue downloads go to the local server, and finally stops it even when an
            // assertion fails.
            PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
            CatalogoActivity catalogue = catalogue("NORMAL");
            CatalogItem demo = sample().getItem(true);
            // The row's Demo button asks first, and Yes starts the download of the demo item.
            Launcher.click(list(catalogue).getChildAt(0), "Demo");
            Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
            Launcher.idleUntil(() -> DownloadManager.getInstance().getDownloadState(sample(), demo) == DownloadManager.DownloadState.DOWNLOADED);
            // The downloaded file's length equals that of Launcher.SAMPLE_BASE, so the whole base
            // arrived.
            assertEquals(Launcher.SAMPLE_BASE.length(), DownloadManager.getDictFile(demo, StorageVolumes.internalVolume).length());

            // the catalogue offers the downloaded dictionary, which opens in demo
            Launcher.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
            Launcher.startedScreen();
            // isDemoMode confirms that the screen the second Yes started opened the dictionary in
            // demo.
            assertTrue(LaunchApplication.isDemoMode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCatalogueFromTheServerReloadsTheSectionShownWithItsLanguages() throws Exception {
        // the server's catalogue: the sample and eleven more, English to French, Spanish or Italian
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/catalog.json")), StandardCharsets.UTF_8);
        JSONObject sent = new JSONObject(shipped);
        JSONArray products = sent.getJSONArray("products");
        for (int i = 1; i < 12; i++) {
            // Eleven copies of the first product get the ids 90001 to 90009, 900010 and 900011,
            // and a target language chosen by i mod 3: i=1 gives es, i=2 gives it, and i=3 gives
            // fr.
            JSONObject copy = new JSONObject(products.getJSONObject(0).toString()).put("id", "9000" + i)
                    .put("product_id", "9000" + i).put("group", "catalog").put("to_lang", new String[]{"fr", "es", "it"}[i % 3]);
            for (java.util.Iterator<String> items = copy.getJSONObject("items").keys(); items.hasNext(); ) {
                JSONObject item = copy.getJSONObject("items").getJSONObject(items.next());
                // Each copied item with a prc_id gets its own, P1 to P11, so the copies do not
                // carry the sample's value.
                if (item.has("prc_id")) {
                    item.put("prc_id", "P" + i);
                }
            }
            products.put(copy);
        }
        LocalServer server = LocalServer.start();
        // Every request under /twelve/ gets the same JSON, with its byte length sent as the
        // content length.
        server.addHandler("/twelve/", exchange -> {
            byte[] body = sent.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // The URL ends in twelve/, so the catalogue request lands on that handler.
            PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl() + "twelve/").commit();
            // with the sample on the device, "Find a dictionary" lists every product once the catalogue is in
            Launcher.tapInDrawer(Launcher.launchWithSample(), "Find a dictionary");
            CatalogoActivity catalogue = (CatalogoActivity) Launcher.startedScreen();
            // The list is counted only once AppSettings holds twelve products, because the served
            // catalogue arrives after the screen has started.
            Launcher.idleUntil(() -> AppSettings.getInstance().getProducts().size() == 12);
            assertEquals(12, list(catalogue).getCount());

            Launcher.click(catalogue.findViewById(R.id.from), "all languages");
            // The from-language menu is a popup list of MenuItems, read here by title.
            ListAdapter menu = ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).getAdapter();
            List<String> languages = new java.util.ArrayList<>();
            for (int i = 0; i < menu.getCount(); i++) {
                languages.add(((MenuItem) menu.getItem(i)).getTitle().toString());
            }
            // The source-language menu offers all languages, then English, French, German, Italian
            // and Spanish, alphabetical here, drawn from the twelve products' languages.
            assertEquals(List.of("all languages", "English", "French", "German", "Italian", "Spanish"), languages);
        } finally {
            server.stop();
            // the next tests of this process start from the shipped catalogue
            AppSettings.update(app, shipped);
        }
    }

    @Test
    public void theProductPageStacksItsBuyPanelAsTheRowsDo() throws Exception {
        CatalogoActivity catalogue = PurchaseTest.catalogue();
        Launcher.tap(list(catalogue), "English-German Sample Dictionary");
        // Launcher.tap opens the product page from the row with that title, and startedScreen
        // returns it.
        View page = Launcher.startedScreen().getWindow().getDecorView();
        // one button under the other, each with the width of its own, not squeezed side by side
        View code = Launcher.find(page, "Enter registration code");
        View buy = Launcher.find(page, "Buy the full dictionary");
        // The same left edge, with the buy button starting at or below the code button's bottom,
        // means the two are stacked rather than side by side.
        assertEquals(code.getLeft(), buy.getLeft());
        assertTrue(buy.getTop() >= code.getBottom());
    }

    @Test
    public void manageModeMovesTheBaseToTheCardThenDeletesEveryBase() throws Exception {
        // installSample places the demo base on internal storage, and base is that file.
        File base = DownloadManager.getDictFile(Launcher.installSample().getItem(true), StorageVolumes.internalVolume);
        File card = app.getExternalFilesDirs(null)[0];
        // The first external files directory becomes a mounted, removable card, and the cache is
        // cleared so the MANAGE screen sees it as a volume.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        StorageVolumes.clearCache();
        CatalogoActivity manage = catalogue("MANAGE");

        // The row's edit action opens the dialog that lists where the base can move.
        list(manage).getChildAt(0).findViewById(R.id.action_edit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button matches by prefix, so only the target path of the move text has to be right.
        View move = button(dialog.getWindow().getDecorView(), "Move to " + card.getPath());
        move.performClick();
        // The moved base is expected under the card's root with its name unchanged.
        File moved = new File(card, base.getName());
        // the copy runs on a worker thread, then the dialog lists the base where it is now
        Launcher.idleUntil(() -> button(dialog.getWindow().getDecorView(), "Move to " + StorageVolumes.internalVolume.path) != null);
        assertFalse(base.exists());
        assertEquals(Launcher.SAMPLE_BASE.length(), moved.length());
        // the dialog now offers the way back
        assertTrue(button(dialog.getWindow().getDecorView(), "Move to " + StorageVolumes.internalVolume.path) != null);
        dialog.dismiss();

        // Delete all asks through a CommonDialogFragment, taken as the last fragment added, and
        // its positive button confirms.
        shadowOf(manage).clickMenuItem(R.id.delete_all);
        idle();
        CommonDialogFragment confirm = (CommonDialogFragment) manage.getSupportFragmentManager().getFragments()
                .get(manage.getSupportFragmentManager().getFragments().size() - 1);
        confirm.getView().findViewById(R.id.common_dialog_btn_positive).performClick();
        idle();
        // The deletion reaches the base now on the card, and a toast reports it.
        assertFalse(moved.exists());
        assertEquals("Files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCatalogueWithAFeatureOfANewerAppStillStartsTheApp() throws Exception {
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/catalog.json")), StandardCharsets.UTF_8);
        JSONObject sent = new JSONObject(shipped);
        // A feature name unknown to this app is appended to the features array of the served
        // catalogue.
        sent.getJSONArray("features").put("SHOW_NEWER_SCREEN");
        LocalServer server = LocalServer.start();
        server.addHandler("/newer/", exchange -> {
            byte[] body = sent.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl() + "newer/").commit();
            Launcher.tapInDrawer(Launcher.launchWithSample(), "Find a dictionary");
            Launcher.startedScreen();
            // Waits until the sync of the served catalogue has finished, so the next start works
            // with that catalogue.
            Launcher.idleUntil(() -> !SyncManager.getInstance().isRunning());
            // the next start: the drawer still leads to the settings
            Launcher.tapInDrawer(Launcher.launchWithSample(), "Settings");
            // The Settings item must still start SettingsActivity while the unknown feature is in
            // the catalogue.
            assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
            AppSettings.update(app, shipped);
        }
    }

    /**
     * A depth-first search in child order that returns the first TextView, buttons included, whose
     * text starts with prefix, or null when none does.
     */
    private static View button(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
