/*
 * Robolectric tests of the screens around the word list: a shared text in ShareActivity, the
 * camera permission behind the QR scan, the test mode screen and its word-list export, and a
 * snackbar whose button calls back. Each test starts from the sample launched into the words
 * activity. The page helper drives the web view's loading for the share test: it waits for a new
 * article page, replays the page callbacks and hands back the HTML.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.DismissibleActivityBase;
import com.torvibex.DismissibleSnackbar;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.catalog.CatalogItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The screens around the dictionary: shared text, pictures, permissions, test mode, messages, the splitter. */
@RunWith(RobolectricTestRunner.class)
public class ScreenToolsTest {
    /**
     * The running application, used for its package name, package manager, preferences and
     * shadowed activity starts.
     */
    private Application app;
    private WordsActivity words;

    @Before
    public void launchWithTheSample() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Launching the sample gives the words activity that the dialog and permission tests act
        // on.
        words = (WordsActivity) Launcher.launchWithSample();
    }

    /** The article page the web view loads after the page before (null: any), once it has finished loading. */
    private static String page(WebView web, String before) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart; a page counts only when its HTML differs from
        // before, so after a tap the caller gets the next article, not the one already shown,
        // while null accepts the first page loaded.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            if (page != null && !page.data.equals(before)) {
                // The shadow web view calls no client callbacks itself, so the start and finish
                // are replayed, then the looper runs what they posted.
                shadowOf(web).getWebViewClient().onPageStarted(web, page.baseUrl, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
                shadowOf(Looper.getMainLooper()).idle();
                return page.data;
            }
            Thread.sleep(10);
        }
        // After about 3 s without a new page the test fails here.
        throw new AssertionError("no page was loaded");
    }

    @Test
    public void sharedTextShowsItsKnownWordsAndTranslatesTheOneTapped() throws Exception {
        // The intent names the app's own package and text/plain, so queryIntentActivities resolves
        // it against the manifest; ShareActivity is expected as its first target.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "The children see a house");
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(ShareActivity.class.getName(), targets.get(0).activityInfo.name);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        WebView web = ((TranslationFragment) share.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).getWebView();

        // the first known word is shown: "children", a form of "child"; the page finished, the bar shows the languages
        String first = page(web, null);
        assertTrue(first.contains(">child<"));
        assertTrue(Launcher.visibleTexts(share.getWindow().getDecorView()).containsAll(Arrays.asList("English", "German")));
        // The shared sentence is shown as Spanned text with a clickable span on each known word
        // only; "The" and "a" get none, so the words joined with spaces give "children see house
        // ".
        Spanned text = (Spanned) ((TextView) share.findViewById(R.id.text)).getText();
        StringBuilder known = new StringBuilder();
        ClickableSpan house = null;
        // Collects the text under each span and keeps the span over "house" for the click below.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            String word = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            known.append(word).append(' ');
            house = "house".equals(word) ? span : house;
        }
        assertEquals("children see house ", known.toString());
        // Clicking the span loads the article of "house"; page waits for a page other than the
        // first one.
        house.onClick(share.findViewById(R.id.text));
        assertTrue(page(web, first).contains(">house<"));
    }

    @Test
    public void cameraPermissionAskedForTheQrScanKeepsTheDenial() throws Exception {
        // The enter-code dialog holds the QR button; idling lets it show before it is looked up.
        GameDialogs.showEnterCode(words);
        shadowOf(Looper.getMainLooper()).idle();
        View qr = ShadowDialog.getLatestDialog().findViewById(R.id.qr_code);
        qr.performClick();
        // The click asks for the camera permission through the activity, and the shadow records
        // the request.
        ShadowActivity.PermissionsRequest asked = shadowOf(words).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The answer is delivered by hand as a denial; the button is then expected disabled and
        // "denied_by_user_camera" set to true in the "rp" preferences.
        words.onRequestPermissionsResult(asked.requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(qr.isEnabled());
        assertTrue(app.getSharedPreferences("rp", 0).getBoolean("denied_by_user_camera", false));

        // With the permission granted, the same click starts the package's ".SCAN_QR" action for a
        // result without asking again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        qr.performClick();
        assertEquals(app.getPackageName() + ".SCAN_QR", shadowOf(words).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void testModeScreenShowsTheEngineAndItsSettings() throws Exception {
        // The test mode screen is expected to list the engine, its version and the product
        // databases.
        TestModeActivity.launch(words);
        Activity testMode = Launcher.startedScreen();
        List<String> texts = Launcher.visibleTexts(testMode.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Engine", "v1.0", "Product databases")));
    }

    @Test
    public void testModeExportWritesEachWordListToItsOwnFile() throws Exception {
        Activity bought = Launcher.launchWithBoughtSample();
        // the full download: the sample's other bases as the catalogue leaves them
        for (CatalogItem item : LaunchApplication.getCurrentProduct().getItems(false)) {
            // Each catalogue item's file on the internal volume that is missing is copied from
            // stubs/data, the stub's name being the file name with "_1.0" dropped.
            File file = DownloadManager.getDictFile(item, StorageVolumes.internalVolume);
            if (!file.exists()) {
                Files.copy(new File("stubs/data", file.getName().replace("_1.0", "")).toPath(), file.toPath());
            }
        }
        // Cleared after the copies are in place, not before.
        DownloadManager.clearResolvedFiles();
        TestModeActivity.launch(bought);
        Activity testMode = Launcher.startedScreen();
        ListView settings = (ListView) testMode.findViewById(android.R.id.list);
        // The export entry is the last row of the settings list; selecting it scrolls there and
        // idling lays out its row so that tap can find the text.
        settings.setSelection(settings.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.tap(testMode.getWindow().getDecorView(), "Export word lists");
        // The export reports "Complete." in a toast.
        assertEquals("Complete.", ShadowToast.getTextOfLatestToast());
        // one file a list, each with the words of its own list
        File folder = new File(StorageVolumes.getAllVolumes(null).getFirst().path);
        // Each CSV is named by the product and the list's direction and starts with the first
        // headword of that list and a ';', "book" for English to German and "Apfel" for German to
        // English.
        assertTrue(new String(Files.readAllBytes(new File(folder, "ENDE-1.0_engl-germ.csv").toPath()), "UTF-8").startsWith("book;"));
        assertTrue(new String(Files.readAllBytes(new File(folder, "ENDE-1.0_germ-engl.csv").toPath()), "UTF-8").startsWith("Apfel;"));
    }

    @Test
    public void clickableMessagesCallTheirListenerOverAnyScreen() throws Exception {
        // One-element arrays, because the anonymous listener can only write through effectively
        // final locals.
        final int[] clicked = {-1};
        final Serializable[] extras = {null};
        DismissibleActivityBase.ToastClickListener listener = new DismissibleActivityBase.ToastClickListener() {
            @Override
            public void onToastClick(int value, Serializable extra) {
                clicked[0] = value;
                extras[0] = extra;
            }
        };
        // The id given to show comes back as the listener's value.
        int snackbarId = DismissibleActivityBase.createToastId();
        // The snackbar is shown on a screen of its own over the words activity.
        DismissibleSnackbar.show(words, snackbarId, "Saved", "Open", "house", listener);
        Activity snackbar = Launcher.startedScreen();
        // The clock is advanced 200 ms before the click and 500 ms after it, so delayed work the
        // snackbar posts can run; afterwards the listener is expected to have the id and "house"
        // extra, and the screen to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Launcher.click(snackbar.getWindow().getDecorView(), "Open");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(snackbarId, clicked[0]);
        assertEquals("house", extras[0]);
        assertTrue(snackbar.isFinishing());
    }
}
