/*
 * Device and layout helpers shared across screens. init must run first: it reads the tablet and
 * large-tablet resource booleans into static fields, and isTablet, isLargeTablet, getDeviceType,
 * isTwoPane and updateSpacers all depend on them; it also initialises BrandSpecs. The layout
 * methods rewrite LinearLayout weights or splitter percentages from integer and float resources
 * and then request a new layout. The other methods wrap system services and turn a missing
 * permission, handler, network or focused view into an empty result, false or a silent no-op.
 */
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
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.evrivo.branding.BrandSpecs;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.SlidingSplitterLayout;
import com.torvibex.dictionary.WordsActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Device services: ids, accounts, network, keyboard, links, store pages and home-screen shortcuts.
 * <p>
 * Holds the device-size flags read once in init and answers layout questions from them.
 */
public class DeviceUtils {
    /**
     * Matches a Build.HARDWARE value beginning with "mt" in any case. The whole string must match,
     * so ".*" lets any suffix follow.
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
            // Reads a private static field of ViewConfiguration through reflection. Because the
            // field is static, setBoolean ignores the configuration instance passed to it. Any
            // reflection failure is only logged at debug level and leaves the flag as it was.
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

    public static boolean hasNoHardwareKeys() {
        // True for one of a fixed set of Build.MODEL names, compared exactly and case-sensitively,
        // or for a hardware name matching the pattern above.
        return isLgP920Device() || isMediaTekHardware() ||
                Arrays.asList(new String[]{"ASUS_T00I", "ASUS_T00J", "Nexus S"}).contains(Build.MODEL);
    }

    private static boolean isMediaTekHardware() {
        String hardware = Build.HARDWARE;
        // An empty or null hardware name counts as not matching.
        return !TextUtils.isEmpty(hardware) && mtHardwarePattern.matcher(hardware).matches();
    }

    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Holds the result of getAccounts. There, accounts is never null, and it is empty whenever
     * denied is true.
     */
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

    /**
     * The context argument is not used; the value comes straight from Build.SERIAL.
     */
    public static String getSerialId(Context context) {
        return android.os.Build.SERIAL;
    }

    /** The store accounts of the device, or none and denied without the accounts permission. */
    public static AccountsResult getAccounts(ContextWrapper context) {
        // Checked before AccountManager is used. When the permission is refused, the array is
        // empty rather than null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return new AccountsResult(new Account[0], true);
        }
        return new AccountsResult(AccountManager.get(context).getAccountsByType("com.google"), false);
    }

    /** The app store is installed. */
    public static boolean isPlayAvailable(Context context) {
        try {
            // Only the presence of the store package is checked; NameNotFoundException is what
            // signals that it is absent.
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The file the bundled assets live in (the installed package). */
    public static String getPackagePath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    public static int getThemeColor(Context context) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so an accent color given as a reference is followed to its final
        // value, which data then holds.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    public static boolean isNetworkAvailable() {
        // Uses the application instance, so it can be called where no Context is at hand.
        return isNetworkAvailable(LaunchApplication.getInstance());
    }

    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which is treated as
        // offline. A network that exists but is not connected is also treated as offline.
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
        // Focus is requested first because the input method shows only for a focused view.
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openLink(Activity activity, String url) {
        openUrl(activity, url);
    }

    public static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. An Activity context keeps the new screen in its own task.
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
        // Shortcut intents must carry an action, so ACTION_MAIN is set. The extras come from
        // WordsActivity.createLaunchBundle for the product.
        final Intent intent = new Intent(activity, WordsActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtras(WordsActivity.createLaunchBundle(product, -1, null));
        // The product id is the shortcut id, so a repeat request for the same product reuses that
        // id.
        final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, product.id)
                .setShortLabel(product.getTitle())
                .setIcon(IconCompat.createWithResource(activity, product.getImageRes(activity.getResources(), activity.getPackageName())))
                .setIntent(intent)
                .build();
        // No callback intent is given, so the app is not told whether the pin was accepted. Where
        // pinning is unsupported, the request returns false and nothing happens.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }

    public enum DeviceType {
        PHONE,
        TABLET,
        LARGE_TABLET
    }

    /**
     * Both flags stay false until init reads them, so any call made before init reports a phone.
     */
    private static boolean tablet;
    private static boolean largeTablet;

    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = LaunchApplication.getInstance().getResources().getDisplayMetrics();
        // Converts using the current display density and truncates. At density 2.0, 16 dp gives 32
        // px; at 1.5, 15 dp gives 22.5, returned as 22.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static DeviceType getDeviceType() {
        // Large tablet is tested first, so a device with both flags set reports LARGE_TABLET.
        if (isLargeTablet()) {
            return DeviceType.LARGE_TABLET;
        } else {
            if (isTablet()) {
                return DeviceType.TABLET;
            } else {
                return DeviceType.PHONE;
            }
        }

    }

    public static void applySpacerWeights(Activity activity, int integer_screen_part) {
        View spacer1 = activity.findViewById(R.id.spacer1);
        // Layouts without spacer1 are left alone. Once spacer1 exists, spacer2 and both separator
        // views are expected too.
        if (spacer1 == null)
            return;

        TypedValue outValue = new TypedValue();
        activity.getResources().getValue(integer_screen_part, outValue, true);

        // The resource is read as a float, and the same value weights both spacers. For example,
        // 0.2 gives each spacer weight 0.2 and shows both separators, while 0 sets both weights to
        // 0 and hides the separators.
        float notSelectedScreenPart = outValue.getFloat();

        View spacer2 = activity.findViewById(R.id.spacer2);
        ((LinearLayout.LayoutParams)spacer1.getLayoutParams()).weight = notSelectedScreenPart;
        activity.findViewById(R.id.spacer1_sep).setVisibility(notSelectedScreenPart > 0 ? View.VISIBLE : View.GONE);
        ((LinearLayout.LayoutParams) spacer2.getLayoutParams()).weight = notSelectedScreenPart;
        activity.findViewById(R.id.spacer2_sep).setVisibility(notSelectedScreenPart > 0 ? View.VISIBLE : View.GONE);
        // Requesting layout on the shared parent applies both new weights in one pass.
        spacer2.getParent().requestLayout();
    }

    public static void init(Context context) {

        // Must run before any size query, since tablet and largeTablet are only set here. It also
        // initialises BrandSpecs with the application context.
        tablet = context.getResources().getBoolean(R.bool.isTablet);
        largeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);

        BrandSpecs.getInstance().init(context.getApplicationContext());
    }

    public static void applyPaneWeights(Resources r, View activityContent) {
        if (activityContent != null) {

            // The content view may be a LinearLayout or a SlidingSplitterLayout. Either way,
            // nothing changes unless it has exactly two children.
            if (activityContent.findViewById(R.id.activity_content) instanceof LinearLayout) {
                LinearLayout twoPaneContainer = (LinearLayout) activityContent.findViewById(R.id.activity_content);

                // In a LinearLayout, the left_screen_part and right_screen_part integers are used
                // as raw weights, so 40 and 60 split the width 40:60.
                if (twoPaneContainer != null && twoPaneContainer.getChildCount() == 2) {
                    // 2-pane mode
                    ((LinearLayout.LayoutParams)twoPaneContainer.getChildAt(0).getLayoutParams()).weight = r.getInteger(R.integer.left_screen_part);
                    ((LinearLayout.LayoutParams) twoPaneContainer.getChildAt(1).getLayoutParams()).weight = r.getInteger(R.integer.right_screen_part);
                    twoPaneContainer.requestLayout();
                }
            } else if (activityContent.findViewById(R.id.activity_content) instanceof SlidingSplitterLayout) {
                SlidingSplitterLayout twoPaneContainer = (SlidingSplitterLayout) activityContent.findViewById(R.id.activity_content);

                // The splitter takes fractions instead, so the same integers are divided by 100:
                // 40 and 60 become 0.4 and 0.6.
                if (twoPaneContainer != null && twoPaneContainer.getChildCount() == 2) {
                    // 2-pane mode
                    twoPaneContainer.setPagesLayoutWidthPercent(r.getInteger(R.integer.left_screen_part)/100f, r.getInteger(R.integer.right_screen_part)/100f);
                    twoPaneContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Adds spacer views at both ends of the layout if missing and sets their weights
     * (non-zero on tablets or in landscape orientation)
     */
    public static void updateSpacers(LinearLayout activityContent) {
        // Two-pane spacing applies on tablets or in landscape. The layout must already have at
        // least one child, since its first and last children are inspected.
        boolean twoPane = isTablet() || activityContent.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A child tagged "spacer" marks a spacer added by an earlier call, so repeated calls reuse
        // it instead of inserting another.
        View leftSpacer = "spacer".equals(activityContent.getChildAt(0).getTag()) ? activityContent.getChildAt(0) : null;

        if (leftSpacer == null) {
            leftSpacer = new View(activityContent.getContext());
            leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            leftSpacer.setTag("spacer");
            activityContent.addView(leftSpacer, 0);
        }
        ((LinearLayout.LayoutParams)leftSpacer.getLayoutParams()).weight = twoPane ? 0.1f : 0;

        // add right spacer
        View rightSpacer = "spacer".equals(activityContent.getChildAt(activityContent.getChildCount()-1).getTag()) ? activityContent.getChildAt(activityContent.getChildCount()-1) : null;
        // A new right spacer is appended after the last child only when that child is not already
        // tagged as a spacer.
        if (rightSpacer == null) {
            rightSpacer = new View(activityContent.getContext());
            rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            rightSpacer.setTag("spacer");
            activityContent.addView(rightSpacer, activityContent.getChildCount());
        }
        ((LinearLayout.LayoutParams)rightSpacer.getLayoutParams()).weight = twoPane ? 0.05f : 0;
        // In two-pane spacing the left spacer gets weight 0.1 and the right 0.05. Otherwise both
        // get 0, and with zero width and zero weight they take no space.
        activityContent.requestLayout();
    }

    public static boolean isTablet() {
        return tablet;
    }

    /** Tablets show list and article side by side. */
    public static boolean isTwoPane() {
        // Only the tablet flag decides this; orientation is not consulted, unlike updateSpacers.
        return isTablet();
    }

    public static boolean isLandscape() {
        // Reads the orientation from the application resources at call time, so it follows
        // configuration changes and does not need init.
        return LaunchApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeTablet() {
        return largeTablet;
    }
}
