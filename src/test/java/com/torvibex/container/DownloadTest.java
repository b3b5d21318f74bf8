/*
 * Downloads the sample's full base from a LocalServer shared by the class. Before each test, it
 * starts a new process, points the catalogue at the server, and activates a licence for the
 * sample, so the full item may be downloaded. download registers a listener that records every
 * DownloadTask reported, taps the catalogue's download button, and idles until the state leaves
 * DOWNLOADING. Tests compare the file on disk with the SAMPLE_BASE bytes read in the constructor.
 * They also check the progress events, resumption from a partial file, the error for a failing
 * URL, the completion notification, and the removal of an unneeded demo base.
 */
package com.torvibex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.WordsActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import shdd.android.components.httpdownloader.DownloadStatus;
import shdd.android.components.httpdownloader.DownloadTask;

/** A bought dictionary downloaded from the catalogue, from the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static LocalServer server;
    private Application app;
    private Product2 sample;
    private CatalogItem base;
    private File file;
    /**
     * Read in the constructor, once per test object; the downloaded file must equal these bytes.
     */
    private final byte[] served;
    /**
     * Filled by the listener that download adds; the assertions read single positions such as the
     * second or second-to-last event.
     */
    private final List<DownloadTask> events = new ArrayList<>();

    public DownloadTest() throws Exception {
        served = Files.readAllBytes(Launcher.SAMPLE_BASE.toPath());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void boughtOnFirstStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        setServer(server.getUrl());
        sample = AppSettings.getInstance().findProduct(Launcher.SAMPLE_PRODUCT);
        LicenseType.activate(app, sample); // the test's own purchase: the full base is the user's to download
        base = sample.getItem(false);
        // The full item's file on internal storage, which tests pre-fill or check.
        file = DownloadManager.getDictFile(base, StorageVolumes.internalVolume);
    }

    private void setServer(String url) {
        PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, url).commit();
    }

    /** Taps the catalogue's download button and lets the download run to its end. */
    private void download(Activity catalogue) throws InterruptedException {
        // Registered before the tap, so the first event of the download is captured too.
        DownloadManager.getInstance().addDownloadListener((task, type) -> events.add(task));
        Launcher.click(catalogue.getWindow().getDecorView(), "Download dictionary");
        // Finishes once the state is anything but DOWNLOADING, which covers both a completed and a
        // failed download.
        Launcher.idleUntil(() -> DownloadManager.getInstance().getDownloadState(sample, base) != DownloadManager.DownloadState.DOWNLOADING);
    }

    @Test
    public void theCatalogueDownloadsTheDictionaryWithProgressAndItOpens() throws Exception {
        Activity catalogue = PurchaseTest.catalogue();

        download(catalogue);

        assertEquals(DownloadManager.DownloadState.DOWNLOADED, DownloadManager.getInstance().getDownloadState(sample, base));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The second-to-last event is a DOWNLOADING report that already counts every served byte;
        // one more event follows it.
        assertEquals(DownloadStatus.DOWNLOADING, events.get(events.size() - 2).status);
        assertEquals(served.length, events.get(events.size() - 2).downloadedBytes);
        // The download button disappears once the base is on the device.
        assertFalse(Launcher.visibleTexts(catalogue.getWindow().getDecorView()).contains("Download dictionary"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification id is the hash code of the base URL, so this reads the notification the
        // download posted.
        List<String> shown = Launcher.visibleTexts(shadowOf(notifications).getNotification(base.getUrl().hashCode())
                .contentView.apply(app, new FrameLayout(app)));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Download complete", "The dictionary is ready to use")));

        // Opening the product from My dictionaries starts WordsActivity on the downloaded base,
        // whose word list shows book.
        MenuNavigator.runOrDeferAction(null, (ActionBarActivity) catalogue, ProductType.MY_DICTIONARIES_PRODUCT, sample);
        WordsActivity words = (WordsActivity) Launcher.startedScreen();
        assertTrue(Launcher.visibleTexts(words.getWindow().getDecorView()).contains("book"));
    }

    @Test
    public void anInterruptedDownloadResumesFromThePartOnDisk() throws Exception {
        // Leaves the first 10000 bytes of the base on disk, as an interrupted download would.
        Files.write(file.toPath(), Arrays.copyOf(served, 10000));

        download(PurchaseTest.catalogue());

        // The second event already counts 10000 bytes, so the download went on from the prefix
        // instead of starting over.
        assertEquals(DownloadStatus.DOWNLOADING, events.get(1).status);
        assertEquals(10000, events.get(1).downloadedBytes);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadShowsItsError() throws Exception {
        // Downloads go to a path under gone/ that has no handler, so the request ends in an HTTP
        // error status.
        setServer(server.getUrl() + "gone/");
        Activity catalogue = PurchaseTest.catalogue();

        download(catalogue);

        assertEquals(DownloadStatus.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER, events.get(events.size() - 1).status);
        assertTrue(Launcher.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("The server is busy. Please try again later."));
        // The failed download leaves no file behind.
        assertFalse(file.exists());
    }

    @Test
    public void manageDeletesTheDemoBaseABoughtDictionaryNoLongerNeeds() throws Exception {
        // A demo base on disk next to a licensed full base is what the catalogue reports as no
        // longer needed.
        File demo = DownloadManager.getDictFile(sample.getItem(true), StorageVolumes.internalVolume);
        Files.write(demo.toPath(), served);
        View manage = PurchaseTest.catalogue().getWindow().getDecorView();
        // Waits for the catalogue to show how much space the unneeded files take before tapping
        // Delete.
        Launcher.idleUntil(() -> Launcher.visibleTexts(manage).toString().contains("Files you no longer need take"));

        Launcher.click(manage, "Delete");
        Launcher.idleUntil(() -> !demo.exists());

        assertFalse(demo.exists());
    }
}
