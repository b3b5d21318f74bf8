/*
 * Checks serial codes and the licence check against a local server whose /serial path is answered
 * by RefusingServers. A refused registration code leaves the entry dialog open with an error and
 * the sample unlicensed. A stored expired serial is reported once when the catalogue opens. The
 * start-up check with the store app installed leaves the user in the catalogue with a buy offer.
 * Before each test, billing and the process are reset, a new server starts and the catalog
 * preferences point at it; the server stops after each test.
 */
package com.torvibex.container;

import static com.torvibex.container.PurchaseTest.catalogue;
import static com.torvibex.dictionary.Launcher.click;
import static com.torvibex.container.PurchaseTest.texts;
import static com.torvibex.container.PurchaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.WordsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import standins.RefusingServers;

/** Serial codes and the licence check at start, against the local refusing servers. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private Application app;
    /**
     * The sample product from the settings; each test checks its licence state.
     */
    private Product2 sample;
    private LocalServer server;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        InAppBillingService.reset();
        Launcher.newProcess();
        sample = AppSettings.getInstance().findProduct(Launcher.SAMPLE_PRODUCT);
        server = LocalServer.start();
        server.addHandler("/serial", new RefusingServers());
        // commit writes the server URL synchronously, so the app's first request already goes to
        // the local server.
        PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aRegistrationCodeTheServerRefusesShowsItsError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WordsActivity words = (WordsActivity) Launcher.launchWithSample();
        PurchaseTest.tapDrawer(words, ProductType.FIND_DICTIONARY);
        CatalogoActivity catalogue = (CatalogoActivity) Launcher.startedScreen();

        click(catalogue.getWindow().getDecorView(), "Enter registration code");
        Dialog entry = ShadowDialog.getLatestDialog();
        // Four parts, set in order into the fields part1 to part4; together they make one
        // registration code.
        String[] parts = {"ABCDEF", "12345", "12345", "12345"};
        int[] fields = {R.id.part1, R.id.part2, R.id.part3, R.id.part4};
        for (int i = 0; i < parts.length; i++) {
            ((EditText) entry.findViewById(fields[i])).setText(parts[i]);
        }
        click(entry.getWindow().getDecorView(), "OK");
        // waitFor polls because the server's answer arrives off the main thread; the error text
        // appears in the latest dialog.
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("This registration code is not valid."));

        // After the refusal, the entry dialog stays open, the sample stays unlicensed and its
        // licence type is UNKNOWN.
        assertTrue(entry.isShowing());
        assertFalse(sample.isLicensed());
        assertEquals(LicenseType.UNKNOWN, LicenseType.typeOf(sample));
    }

    @Test
    public void anExpiredCodeIsNoticedOnceWhenTheCatalogueOpens() throws Exception {
        // what an accepted code valid until 2000 left
        LicenseType.saveSerial(sample, "ABCDEF-12345-12345-12345", "2000-01-01");

        // Opening the catalogue after a stored expired serial must raise the expiry notice as the
        // latest dialog.
        CatalogoActivity catalogue = catalogue();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(texts(notice).toString(), String.join(" ", texts(notice)).contains("has expired"));
        assertFalse(sample.isLicensed());
        click(notice.getWindow().getDecorView(), "OK");
        // processSerials returns false after OK, showing that the expired serial is not reported a
        // second time.
        assertFalse(SerialManager.getInstance().processSerials(new SerialManager.ExpiredSerialNotifier(catalogue, null)));
    }

    @Test
    public void theStartUpCheckFindsNoLicenceAndLeavesTheUserInTheCatalogue() throws Exception {
        // the check gets 500 ms (a real-time timer) before the start goes on without it: the catalogue
        // is shown once before (without the store app, so without a check), as the test host's first
        // showing of a screen takes longer than that; its own timer must have fired before the check
        Intent start = PurchaseTest.catalogueScreen().getIntent();
        // Sleeps three times the check's 500 ms window of real time before the second catalogue is
        // built.
        Thread.sleep(1500);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installing a package with the store app's package name makes the store app present, so
        // this start runs the check.
        shadowOf(app.getPackageManager()).installPackage(store);

        CatalogoActivity catalogue = Robolectric.buildActivity(CatalogoActivity.class, start).setup().get();
        // Waits until the registry reports restored; it must then no longer be running.
        waitFor(() -> ProductRegistry.getInstance().isRestored());

        assertFalse(ProductRegistry.getInstance().isRunning());
        assertFalse(sample.isLicensed());
        assertTrue(texts(catalogue).toString(), texts(catalogue).contains("Buy the full dictionary"));
    }
}
