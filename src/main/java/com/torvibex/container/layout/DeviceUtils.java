package com.torvibex.container.layout;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Device services: ids, accounts, network, keyboard, links, store pages and home-screen shortcuts.
 */
public class DeviceUtils {
    /**
     * Matches any hardware name that starts with "mt", in any case.
     */
    private static final Pattern mtHardwarePattern = Pattern.compile("^mt.*", Pattern.CASE_INSENSITIVE);

    public DeviceUtils() {
    }

    /**
     * Forces the overflow menu to be shown by clearing the cached hardware menu key flag.
     */
    public static void disablePermanentMenuKey(Context context) {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            // This private framework field is reached by reflection. If it does not exist, the
            // exception is logged and the menu key state is left unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(configuration, false);
            }
        } catch (Exception e) {
            Log.d("HASNOTHARDKEY", e.getLocalizedMessage());
        }

    }

    public static boolean isLgP920Device() {
        return "LG-P920".equals(Build.MODEL);
    }

    /**
     * True for the listed models and for hardware whose name starts with "mt".
     */
    public static boolean hasNoHardwareKeys() {
        return isLgP920Device() || isMediaTekHardware() ||
                Arrays.asList(new String[]{"ASUS_T00I", "ASUS_T00J", "Nexus S"}).contains(Build.MODEL);
    }

    private static boolean isMediaTekHardware() {
        String hardware = Build.HARDWARE;
        return !TextUtils.isEmpty(hardware) && mtHardwarePattern.matcher(hardware).matches();
    }

    private static final String STORE_PACKAGE = "com.android.vending";

    public static class AccountsResult {
        public final Account[] accounts;
        /** The accounts permission was refused. */
        public final boolean denied;

        public AccountsResult(Account[] accounts, boolean denied) {
            this.accounts = accounts;
            this.denied = denied;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSerialId(Context context) {
        return android.os.Build.SERIAL;
    }

    /** The store accounts of the device, or none and denied without the accounts permission. */
    public static AccountsResult getAccounts(ContextWrapper context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return new AccountsResult(new Account[0], true);
        }
        return new AccountsResult(AccountManager.get(context).getAccountsByType("com.google"), false);
    }

    /** The app store is installed. */
    public static boolean isPlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The file the bundled assets live in (the installed package). */
    public static String getExternalDir(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    public static int getThemeColor(Context context) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(LaunchApplication.getInstance());
    }

    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Callers pass the focused view, which is null while nothing has the focus. */
    public static void hideKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openLink(Activity activity, String url) {
        openUrl(activity, url);
    }

    public static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no app shows this link
        }
    }

    /** The store page of the app with that package name. */
    public static void openStore(Activity activity, String packageName) {
        openUrl(activity, "market://details?id=" + packageName);
    }

    public static void openMarket(Activity activity, String packageName) {
        openStore(activity, packageName);
    }

    public static void openStorePage(Activity activity, String packageName) {
        openStore(activity, packageName);
    }

    public static boolean hasShortcutSupport(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Asks the launcher for a home-screen shortcut that opens the product. */
    public static void createShortcut(Activity activity, Product2 product) {
        final Intent intent = new Intent(activity, WordsActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtras(WordsActivity.createLaunchBundle(product, -1, null));
        final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, product.id)
                .setShortLabel(product.getTitle())
                .setIcon(IconCompat.createWithResource(activity, product.getImageRes(activity.getResources(), activity.getPackageName())))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }
}
