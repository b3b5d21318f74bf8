/*
 * Static helpers for running AsyncTasks in parallel, checking network and storage before a
 * download, building drawables and toasts, finding whether products have a dictionary base on the
 * device, and opening articles. Several of them read app-wide state through LaunchApplication,
 * AppSettings or DownloadManager instead of taking it as arguments.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.core.WordItem;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.Locale;

import shdd.android.components.httpdownloader.StorageUtils;

public class Utils {

    public interface ResultCallback<A, R> {
        R onResult(A result);
    }

    public interface Predicate {
        boolean test();
    }

    /**
     * The default AsyncTask executor runs tasks one after another; the thread pool lets this task
     * run alongside others.
     */
    @SafeVarargs
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Accepts null. Only an IOException from close is swallowed; runtime exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /** False, with a message, while the device is offline. */
    public static boolean checkNetwork(Activity activity) {
        if (DeviceUtils.isNetworkAvailable(activity)) {
            return true;
        }
        Toast.makeText(activity, R.string.cant_download_base_check_network, Toast.LENGTH_LONG).show();
        return false;
    }

    /** The volume can take the item: it is there and has the room; else a message and false. */
    public static boolean downloadAndVerify(Activity activity, StorageVolumes.StorageVolume volume, CatalogItem item) {
        // Fails when the volume path is not among the known volumes, or when StorageUtils reports
        // too little free space for the bytes the item still lacks on that volume; both cases show
        // the same space message.
        if (!StorageVolumes.isPathOnVolume(volume.path)
                || !StorageUtils.hasFreeSpace(new File(volume.path), item.getMissingBytes(volume))) {
            showInsufficientSpaceToast(activity);
            return false;
        }
        return true;
    }

    public static void showInsufficientSpaceToast(Activity activity) {
        Toast.makeText(activity, R.string.cant_download_base_ext_storage_insufficient_space, Toast.LENGTH_LONG).show();
    }

    /** Background of the colour when pressed or selected, transparent else. */
    public static Drawable createStateDrawable(Context context, int color) {
        // The first state set that matches the view wins, so the empty set, which matches any
        // state, must come last or it would hide the pressed and selected colours. Colour 0 is
        // fully transparent.
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        drawable.addState(new int[0], new ColorDrawable(0));
        return drawable;
    }

    public static void startPurchase(ActionBarActivity activity, Product2 product) {
        PurchaseLauncher.startBuy(activity, product);
    }

    public static void restorePurchases(ActionBarActivity activity, boolean silent, ProductRegistry.RestoreListener listener) {
        ProductRegistry.getInstance().requestRestore(activity, DeviceUtils.getAccounts(activity).accounts, silent, listener);
    }

    public static String restorePurchasesLabel(Context context) {
        return context.getString(R.string.restore_purchases);
    }

    /** A dictionary base of some product is on the device. */
    public static boolean hasDownloadedDictionary() {
        // False when the catalogue lists no products.
        for (Product2 product : AppSettings.getInstance().getProducts()) {
            if (isDownloaded(product)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCurrentDictionaryDownloaded() {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // A missing current product counts as not downloaded.
        return product != null && isDownloaded(product);
    }

    private static boolean isDownloaded(Product2 product) {
        for (CatalogItem item : product.getItemsByType(CatalogItem.ProductType.DICT)) {
            // Either the DOWNLOADED or the ASSETS state counts, and the first dictionary item in
            // one of them decides.
            if (DownloadManager.getInstance().getDownloadState(product, item).isAnyOf(
                    DownloadManager.DownloadState.DOWNLOADED, DownloadManager.DownloadState.ASSETS)) {
                return true;
            }
        }
        return false;
    }

    /** Test mode is that of a debuggable build. */
    public static boolean isTestModeOn() {
        // Reads the debuggable bit of the installed application's flags, so it follows the build
        // and not a user setting.
        return (LaunchApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isStorageReady() {
        // Storage mounted read-only reports a different state and so counts as not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The image data is markup (SVG), not a bitmap. */
    public static boolean isMarkupData(byte[] data) {
        // Null or empty data gives false, and on null the loop stops at once.
        for (int i = 0; data != null && i < data.length; i++) {
            // Skips whitespace and the three listed byte values, in any order, then decides on the
            // first other byte: " <svg" gives true at '<', and "GIF89a" gives false at 'G'. Bytes
            // are masked with 0xff because Java bytes are signed.
            if (!Character.isWhitespace(data[i]) && (data[i] & 0xff) != 0xef && (data[i] & 0xff) != 0xbb && (data[i] & 0xff) != 0xbf) {
                return data[i] == '<';
            }
        }
        return false;
    }

    public static float getDensity() {
        return LaunchApplication.getAppResources().getDisplayMetrics().density;
    }

    /** Pixels per text point: the density, with the user's font scale unless fixed. */
    public static float getTextScale(boolean fixed) {
        // With density 2.0 and a user font scale of 1.15, fixed gives 2.0 and unfixed gives
        // scaledDensity, 2.3.
        return fixed ? getDensity() : LaunchApplication.getAppResources().getDisplayMetrics().scaledDensity;
    }

    /** Name of the store the app comes from. */
    public static String getStoreName(Context context) {
        return context.getString(R.string.store_name);
    }

    /** Values of the static int fields of the class. */
    public static LinkedList<Integer> intConstants(Class<?> type) {
        final LinkedList<Integer> values = new LinkedList<>();
        // getDeclaredFields covers only the class's own fields, private ones included, and no
        // inherited ones; setAccessible is what lets private constants be read.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    field.setAccessible(true);
                    // A null receiver works because the field is static.
                    values.add(field.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /** The class of that name, or null. */
    public static Class<?> loadClass(String name) {
        try {
            // forName also initialises the class when it is found.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Content for the article screen: the article of the item, plus the given extras. */
    public static Bundle createItemBundle(WordItem item, Bundle extras) {
        // The given extras are filled in place and returned, so "type" and "item" overwrite any
        // keys of those names the caller put there.
        final Bundle bundle = extras != null ? extras : new Bundle();
        bundle.putSerializable("type", TranslationFragment.TranslationArgType.ITEM);
        bundle.putSerializable("item", item);
        return bundle;
    }

    public static Bundle createItemBundle(WordItem item) {
        return createItemBundle(item, null);
    }

    /** Opens the article screen with the content. */
    public static void openArticle(Activity activity, Bundle content) {
        activity.startActivity(new Intent(activity, TranslationActivity.class).putExtras(content));
    }

    public static void openArticle(Activity activity, WordItem item) {
        openArticle(activity, createItemBundle(item));
    }

    /** "Added to" / "removed from" the list (strings "<list>_added", "<list>_removed"). */
    public static void showFavouriteToast(Activity activity, boolean added, Enum<?> list) {
        // Locale.US keeps the lowercase key independent of the device language; for an enum
        // constant FAVOURITES with added true, this looks up "favourites_added".
        Toast.makeText(activity, ResourceHelper.getStringByName(
                list.name().toLowerCase(Locale.US) + (added ? "_added" : "_removed")), Toast.LENGTH_SHORT).show();
    }

    /** Colours of the flashcard learning levels, lowest first. */
    public static class LevelColors {
        private static final int[] COLORS = {R.color.fc_red, R.color.fc_orange, R.color.fc_green, R.color.fc_blue};

        public static int forLevel(Context context, int level) {
            // Levels outside the table are clamped: -1 gives the first colour and 7 gives the
            // last.
            return context.getResources().getColor(COLORS[Math.max(0, Math.min(level, COLORS.length - 1))]);
        }
    }

    /** Verbose logging of the test mode ("TEST_MODE_LOG_VERBOSE"). */
    public static class Debug {
        /**
         * Stays false, so nothing is logged, until loadVerboseSetting runs.
         */
        private static boolean verbose;

        public static void loadVerboseSetting(Context context) {
            verbose = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TEST_MODE_LOG_VERBOSE", false);
        }

        public static void logItem(Object item) {
            if (verbose) {
                // String.valueOf logs a null item as "null" instead of throwing.
                Log.v("shdd", String.valueOf(item));
            }
        }
    }
}
