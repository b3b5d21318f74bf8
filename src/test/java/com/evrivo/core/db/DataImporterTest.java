/*
 * Robolectric tests of DataImporter, which copies history and favourites from an older app's
 * content provider. Setup rewrites the catalogue so that its "packages" map the default product to
 * OLDER_APP, then installs the sample; @After clears any purchase and writes back the original
 * catalogue. The first test buys the product, registers a fake package whose provider authority is
 * OLDER_APP + ".data" and is served by OlderApp, starts the import and polls an "nf_" preference
 * until the languages are done. It then checks history per language and the favourites root. The
 * second test checks the recorded state with no purchase and without the package.
 */
package com.evrivo.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.SampleDictionary;
import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.StreamUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Runs in a sandbox of its own: it replaces the catalogue, which process-wide caches keep. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class, instrumentedPackages = "com.evrivo.core.db.DataImporterTest")
public class DataImporterTest {

    private static final String OLDER_APP = "org.example.olderdictionary";

    /** The older app's provider of its history and favourites. */
    public static class OlderApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "Word", "ListId", "Time"});
            if ("history".equals(uri.getLastPathSegment())) {
                rows.addRow(new Object[]{1, "house", 0, 1300000000L});
                rows.addRow(new Object[]{2, "Baum", 1, 1300000100L});
            } else {
                rows.addRow(new Object[]{1, "book", 0, 1300000050L});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private String catalogue;
    private Product2 product;
    /**
     * The importer's state preferences; the tests read the keys "state_" and "nf_", each followed
     * by the product code.
     */
    private SharedPreferences states;

    @Before
    public void nameTheOlderApp() throws Exception {
        context = LaunchApplication.getInstance();
        // The original catalogue text is kept so restoreTheCatalogue can write it back unchanged.
        catalogue = StreamUtils.readString(true, context.getAssets().open(AppSettings.FILE_NAME));
        // the catalogue names the older app of the product
        JSONObject json = new JSONObject(catalogue);
        // Replaces any existing "packages" object with a single entry for the default product.
        json.put("packages", new JSONObject().put(json.getString("default_product_id"), OLDER_APP));
        AppSettings.update(context, json.toString());
        product = SampleDictionary.install();
        // Mode 0 is Context.MODE_PRIVATE.
        states = context.getSharedPreferences("difs", 0);
    }

    @After
    public void restoreTheCatalogue() throws Exception {
        // The purchase is cleared before the catalogue is restored, so a later test in this
        // sandbox starts in the demo again.
        LicenseType.clearPurchase(product);
        AppSettings.update(context, catalogue);
    }

    private void buy() throws Exception {
        LicenseType.savePurchase(product, new Billing.PurchaseInfo("order", context.getPackageName(), product.id,
                "0", "0", "", "token"));
        // the licence cache listens to the preferences of the process's first test only
        LicenseType.reload();
        // Reinstalling in a new process makes the product current again with the saved licence.
        SampleDictionary.install();
    }

    private String state() {
        // null while the importer has not recorded anything for this product.
        return states.getString("state_" + product.code, null);
    }

    @Test
    public void copiesHistoryAndFavouritesOfTheOlderAppOnce() throws Exception {
        buy();
        DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();
        assertEquals(Installer.OpenResult.ERROR_NO, session.initEngine(true));
        PackageInfo older = new PackageInfo();
        older.packageName = OLDER_APP;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = OLDER_APP + ".data";
        provider.packageName = OLDER_APP;
        older.providers = new ProviderInfo[]{provider};
        // The package manager has to list the older package with its provider, and
        // setupContentProvider binds OlderApp to that authority; the importer needs both to find
        // and query the app.
        shadowOf(context.getPackageManager()).installPackage(older);
        Robolectric.setupContentProvider(OlderApp.class, OLDER_APP + ".data");

        DataImporter.startImportIfNeeded(context);
        // the copy runs on its own thread and then fills in the languages on the main thread
        for (int i = 0; i < 100 && states.getBoolean("nf_" + product.code, true); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("imported", state());
        HistoryStore history = session.getPronunciationCache();
        // An empty language returns both history words, Baum before house; list 0 counts as "engl"
        // and list 1 as "germ".
        assertEquals(List.of("Baum", "house"), HistoryStoreTest.words(history.queryByLanguage("")));
        assertEquals(List.of("house"), HistoryStoreTest.words(history.queryByLanguage("engl")));
        assertEquals(List.of("Baum"), HistoryStoreTest.words(history.queryByLanguage("germ")));
        // An empty folder path reads the favourites root, where the single imported favourite
        // lands.
        assertEquals(List.of("book"), HistoryStoreTest.words(session.getSecondaryCache().queryFolder(List.of())));
    }

    @Test
    public void marksAnAbsentOlderAppAndImportsNothingInTheDemo() throws Exception {
        // Without a purchase the importer records no state at all; only after buying is the
        // missing package recorded as "not_installed".
        DataImporter.startImportIfNeeded(context);
        assertNull(state());

        buy();
        DataImporter.startImportIfNeeded(context);
        assertEquals("not_installed", state());
    }
}
