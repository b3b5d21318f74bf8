package com.torvibex.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.ResourceRef;
import com.torvibex.container.Utils;
import com.torvibex.container.CheckManager;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.LicenseType;
import com.torvibex.container.OnStartPrivacyPolicyActivity;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.SerialManager;
import com.torvibex.container.SyncManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.ItemSelector;
import com.torvibex.container.navigation.NavDrawerController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.EngineCache;
import com.evrivo.core.db.DatabaseHolder;
import com.evrivo.widget.SnackbarManager;
import com.torvibex.container.daos_quiz.quiz_db.QuizDbHelper;
import com.torvibex.container.notes.NotesStore;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start: the sample base of the engine stand-in installed as the app's
 * downloaded dictionary, and the launcher activity resolved from the manifest as a launcher icon
 * resolves it.
 */
public final class Launcher {
    /** The catalogue's sample product (src/main/assets/catalog.json). */
    public static final String SAMPLE_PRODUCT = "12961";
    /** The sample base of the engine stand-in (format at the top of stubs/com/evrivo/jni/engine/Native.java). */
    public static final File SAMPLE_BASE = new File("stubs/data/ENDE.sdc");

    private Launcher() {
    }

    /**
     * Leaves the sample as a finished download leaves a base: the file of the product's base item
     * (the demo base while nothing is bought) on the internal volume, where DownloadManager and
     * Installer look for it. The base holds its pictures and sounds.
     */
    public static Product2 installSample() throws IOException {
        Product2 product = AppSettings.getInstance().findProduct(SAMPLE_PRODUCT);
        CatalogItem base = product.getPrimaryItem();
        File target = DownloadManager.getDictFile(base, StorageVolumes.internalVolume);
        target.getParentFile().mkdirs();
        Files.copy(SAMPLE_BASE.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DownloadManager.clearResolvedFiles();
        return product;
    }

    /** The product opened once, as "My dictionaries" opens a downloaded product. */
    public static Product2 installAndOpenSample() throws IOException {
        Product2 product = installSample();
        ResourceRef.open(product, false);
        return product;
    }

    /**
     * What a new process starts with: LaunchApplication keeps the current product in static
     * fields, which the test sandbox keeps from one test to the next.
     */
    public static void newProcess() throws ReflectiveOperationException {
        for (String name : new String[]{"currentProduct", "currentMode", "currentBase"}) {
            Field field = LaunchApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        DownloadManager.clearResolvedFiles();
        // the licences as this process's preferences hold them (followed as at a process start), and no
        // purchase, restore, check, download or snackbar under way
        LicenseType.reload();
        Field licenceListener = LicenseType.class.getDeclaredField("prefsListener");
        licenceListener.setAccessible(true);
        PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true)
                .registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) licenceListener.get(null));
        for (Class<?> hub : new Class<?>[]{CheckManager.class, ProductRegistry.class, PurchaseManager.class, SerialManager.class, DownloadManager.class, SnackbarManager.class, QuizDbHelper.class}) {
            Field field = hub.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // nor the databases and engines opened before (their holders keep them for the process, in a test's own data
        // directory), nor the storage volumes found before
        Field databases = DatabaseHolder.class.getDeclaredField("instances");
        databases.setAccessible(true);
        databases.set(null, Collections.emptyMap());
        Field volumes = StorageVolumes.class.getDeclaredField("cachedVolumes");
        volumes.setAccessible(true);
        volumes.set(null, null);
        // nor the drawer groups opened before
        Field groups = ItemSelector.class.getDeclaredField("expandedGroups");
        groups.setAccessible(true);
        ((java.util.Set<?>) groups.get(null)).clear();
        NotesStore.getHelper(LaunchApplication.getInstance());
        NotesStore.releaseHelper();
        EngineCache.clear();
        // the first start of a test: the bases an earlier test left on the (static) internal volume are not its own,
        // nor the purchases the store stand-in holds
        if (lastTest != LaunchApplication.getInstance()) {
            lastTest = LaunchApplication.getInstance();
            DownloadManager.getInstance().deleteAllFiles();
            InAppBillingService.reset();
        }
    }

    private static LaunchApplication lastTest;

    /** The MAIN/LAUNCHER activity of the manifest and the intent a launcher icon sends it. */
    public static Intent launchIntent(Context context) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(query, 0);
        if (found.size() != 1) {
            throw new IllegalStateException("launcher activities in the manifest: " + found.size());
        }
        ActivityInfo info = found.get(0).activityInfo;
        return new Intent(query).setPackage(null).setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> launcherClass(Intent launchIntent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
    }

    /** The launcher screen over the downloaded sample, set up as the launcher icon starts it. */
    public static Activity launchWithSample() throws Exception {
        newProcess();
        installAndOpenSample();
        Intent intent = launchIntent(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(launcherClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The launcher screen over the sample bought: the store stand-in is told to take the next
     * purchase (the test's own call), the purchase is made from the launcher screen, and the full
     * base is installed as its download leaves it. The caller resets the store afterwards.
     */
    public static Activity launchWithBoughtSample() throws Exception {
        ActionBarActivity words = (ActionBarActivity) launchWithSample();
        InAppBillingService.approvePurchase(SAMPLE_PRODUCT);
        Utils.startPurchase(words, LaunchApplication.getCurrentProduct());
        ShadowActivity.IntentForResult request = shadowOf(words).getNextStartedActivityForResult();
        Activity store = Robolectric.buildActivity(launcherClass(request.intent), request.intent).create().get();
        shadowOf(words).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the purchase opened (the catalogue, to download the full base)
        }
        return launchWithSample();
    }

    /**
     * A new user's start while the local catalogue server sends the catalogue of the path under stubs/ (e.g.
     * data/catalog_default_brand.json): the start with nothing installed opens the catalogue under the privacy policy;
     * the policy accepted, the catalogue fetches it; the
     * next process reads the settings and the brand from it. The caller stops the server (downloads come from it).
     */
    public static LocalServer serveCatalogue(String catalogue) throws Exception {
        newProcess();
        LocalServer server = LocalServer.start();
        server.sendCatalogue(catalogue);
        Context app = RuntimeEnvironment.getApplication();
        PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
        Intent intent = launchIntent(app);
        Robolectric.buildActivity(launcherClass(intent), intent).setup();
        acceptPolicy();
        startedScreen();
        idleUntil(() -> !SyncManager.getInstance().isRunning());
        forgetCatalogue();
        return server;
    }

    /** OK tapped on the privacy policy that a start shows on top until it is accepted (none once it is). */
    public static void acceptPolicy() throws ClassNotFoundException {
        Intent top = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (top != null && top.getComponent().getClassName().equals(OnStartPrivacyPolicyActivity.class.getName())) {
            click(startedScreen().getWindow().getDecorView(), "OK");
        }
    }

    /** The catalogue settings and the brand profile read anew, as a new process reads them (the shipped ones in a new test). */
    public static void forgetCatalogue() throws ReflectiveOperationException {
        for (Class<?> holder : new Class<?>[]{AppSettings.class, BrandSpecs.class}) {
            Field field = holder.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The screen the app started last (e.g. after a drawer item), brought up. */
    public static Activity startedScreen() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(launcherClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the screen's drawer, taps its rows of these texts in turn as the user does (a group and then an entry of
     * it), and lets the drawer close.
     */
    public static void tapInDrawer(Activity activity, String... rows) {
        NavDrawerController drawer = ((MainNavDrawerActivity) activity).getDrawerHelper();
        drawer.drawer.openDrawer(drawer.drawerList, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rows.length; i++) {
            // a group the drawer keeps open from before (for the process) is not tapped shut
            if (i + 1 < rows.length && find(drawer.drawerList, rows[i + 1]) != null) {
                continue;
            }
            tap(drawer.drawerList, rows[i]);
            // a frame, to lay out the rows a group opened
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        drawer.drawer.closeDrawer(drawer.drawerList, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown view of the tree whose text is the text (or the list row holding it), as the user taps it. */
    public static void tap(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError(text + " is not in " + visibleTexts(view));
        }
        // the tap goes to the clickable view or the list row holding the text
        while (!found.isClickable() && found.getParent() instanceof View && !(found.getParent() instanceof AdapterView)) {
            found = (View) found.getParent();
        }
        if (found.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) found.getParent();
            tappable(list, text);
            int position = list.getPositionForView(found);
            list.performItemClick(found, position, list.getItemIdAtPosition(position));
        } else {
            tappable(found, text);
            found.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user taps only a shown, enabled view that takes taps (or a row of such a list). */
    private static void tappable(View view, String text) {
        if (!view.isShown() || !view.isEnabled() || !(view.isClickable() || view instanceof AdapterView)) {
            throw new AssertionError(text + ": a user cannot tap " + view);
        }
    }

    /** The shown text view of the tree whose text is the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Idles the main looper, where downloads and other worker threads post their results, until done (at most 5 s). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts (or, where empty, the hints) of the shown text views of a view tree, top down. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.toString().trim().length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Taps the shown view of a view tree that shows the text (a button, a list row's text...). */
    public static void click(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError(text + " is not in " + visibleTexts(view));
        }
        tappable(found, text);
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the audio output to get the samples of the wav file (past its 44-byte header), as played. */
    public static void assertPlayed(java.io.ByteArrayOutputStream played, String wavFile) throws Exception {
        idleUntil(() -> played.size() > 0);
        byte[] wav = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(wavFile));
        org.junit.Assert.assertArrayEquals(java.util.Arrays.copyOfRange(wav, 44, wav.length), played.toByteArray());
    }
}
