package com.torvibex.dictionary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.input.PenNative.IParentApplication;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ContextInstaller;
import com.torvibex.ResourceRef;
import com.torvibex.container.BasesCleanupTask;
import com.torvibex.container.LicenseType;
import com.torvibex.container.MediaMountWatcher;
import com.torvibex.container.NewsNotificationProvider;
import com.torvibex.container.FontProvider;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.Utils;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DateUtils;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.EngineCache;
import com.evrivo.input.handler.VoiceInputHandler;

import java.io.File;

import shdd.android.components.news.NewsManager;

/**
 * Holds the current product, access mode and base in static fields, and owns at most one
 * dictionary session at a time.
 */
public class LaunchApplication extends Application implements IParentApplication {
    /**
     * Current active dictionary
     */
    private static Product2 currentProduct;

    /**
     * Current license type
     */
    private static AccessMode currentMode;

    /**
     * Current base
     */
    private static String currentBase;

    /**
     * Preference key to store date when the app was first launched
     */
    private static final String LAUNCH_DATE_PREF_KEY = "lafd";

    /**
     * When <b>true</b>, license checks are suppressed
     */
    private static boolean suppressChecks;

    /**
     * Application instance
     */
    private static LaunchApplication instance;

    /**
     * Dictionary manager session
     */
    private DictionaryManager2 sessionManager;

    /**
     * Last valid external directory, used when the system returns none
     */
    private static File fallbackDir;

    /**
     * When <b>true</b>, the OD API preferences file is used
     */
    private static boolean odApiMode = false;

    private AnalyticsTracker dictionaryEngine;

    public LaunchApplication() {
        // The static helpers read this field, so they work only after the application object is
        // constructed.
        instance = this;
    }

    /**
     * Closes session and resets brand engine and preferences.
     */
    private void releaseState() {
        // The session is closed before the brand engine and preferences are reset.
        closeSession();
        BrandSpecs.resetInstance();
        AppPreferences.reset();
    }

    /**
     * Closes existing session, if any, and creates blank session object.
     */
    private DictionaryManager2 createSession() {
        // The old session is closed first, so two sessions never exist at once.
        closeSession();
        sessionManager = new DictionaryManager2();
        sessionManager.setContext(this);
        return sessionManager;
    }

    private void closeSession() {
        if (sessionManager != null) {
            EngineCache.clear();
            sessionManager.release();
            sessionManager = null;
        }
    }

    /**
     * Saves date of first launch if it is not stored yet.
     */
    private static void initPreferences() {
        // Uses its own "lapp" file, separate from the files chosen by getPrefs. The launch date is
        // written only once and never overwritten.
        final SharedPreferences appPrefs = instance.getSharedPreferences("lapp", Context.MODE_MULTI_PROCESS);
        if (!appPrefs.contains(LAUNCH_DATE_PREF_KEY)) {
            appPrefs.edit().putString(LAUNCH_DATE_PREF_KEY, DateUtils.getTodayString()).apply();
        }
    }

    /**
     * Helper for getting external directory. If the directory is unavailable
     * while a session exists, the session is closed and the lookup is repeated.
     *
     * @param dirType Directory type
     * @return Path to external directory, the last valid one, or <b>null</b>.
     */
    public static File getExternalDir(String dirType) {
        // Remembers the last directory that existed and returns it when the system gives none. If
        // the result is not a directory while a session is open, the session is closed and the
        // lookup repeated. Once the session is closed, hasSession() is false, so this recursion
        // goes at most one level deep.
        final LaunchApplication app = getInstance();
        File externalDir = app.getExternalFilesDir(dirType);

        if (externalDir == null) {
            externalDir = fallbackDir;
        } else if (externalDir.isDirectory()) {
            // update fallback location
            fallbackDir = externalDir;
        }

        if (externalDir != null && !externalDir.isDirectory() && app.hasSession()) {
            app.closeSession();
            externalDir = getExternalDir(dirType);
        }

        return externalDir;
    }

    /**
     * Checks availability of valid license
     *
     * @return true if valid license exists
     */
    public static boolean hasValidLicense() {
        // getCurrentProduct is called first because it also loads the saved mode; getCurrentMode
        // would otherwise read a mode that was never loaded.
        final Product2 dictionary = LaunchApplication.getCurrentProduct();

        return (getCurrentMode().isAnyOf(AccessMode.FULL, AccessMode.PROMO) && !dictionary.isTrialOver())
                || (getCurrentMode().isAnyOf(AccessMode.DEMO) && dictionary.isTrialOver());
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    public static LaunchApplication getInstance() {
        return instance;
    }

    public static String getVersionName() {
        try {
            final Context context = getInstance();
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The application's own package is always installed, so this case is treated as an
            // illegal state.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Suppresses license checks. Do not use unless absolutely necessary.
     */
    public static void suppressLicenseChecks() {
        suppressChecks = true;
    }

    /**
     * Checks license expiration status for current product.
     *
     * @return {@literal <b>true</b>} when license expired
     */
    public static boolean isLicenseExpired() {
        // Reports false when checks are suppressed or no product can be resolved.
        boolean expired = false;
        if (!suppressChecks) {
            final Product2 currentProduct = getCurrentProduct();
            if (currentProduct != null) {
                expired = (isFullMode() && !currentProduct.isLicensed())
                        || (isPromoMode() && !(currentProduct.isLicensed() || currentProduct.getPromo().isActive()))
                        || (isDemoMode() && currentProduct.isTrialOver());
            }
        }

        return expired;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static void enableOdApi() {
        odApiMode = true;
    }

    public static boolean isOdApi() {
        return odApiMode;
    }

    /**
     * Returns last used dictionary if any.
     *
     * @return Last used dictionary
     */
    public static Product2 getLastProduct() {
        // Returns null when no id is saved or when the catalog no longer has that product.
        final String productId = getPrefs().getString("last_product_id", null);
        return productId != null ? AppSettings.getInstance().findProduct(productId) : null;
    }

    public static Product2 getCurrentProduct() {
        // Loads the saved state lazily. If nothing valid is saved, the fields stay null and the
        // load is tried again on the next call.
        if (currentProduct == null) {
            final SavedState state = loadSavedState();
            if (state != null) {
                currentProduct = state.product;
                currentMode = state.mode;
                currentBase = state.base;
            }
        }

        return currentProduct;
    }

    public static AccessMode getCurrentMode() {
        return currentMode;
    }

    /**
     * Reloads last saved state and updates current state with the values
     * that differ.
     *
     * @return <b>true</b> if loaded state does not match current state.
     */
    public static boolean refreshState() {
        // Null fields in the saved state never overwrite the current values; only non-null values
        // that differ are applied.
        final SavedState state = loadSavedState();
        boolean changed = false;

        if (state != null) {
            if (state.product != null && !state.product.equals(currentProduct)) {
                currentProduct = state.product;
                changed = true;
            }
            if (state.mode != null && !state.mode.equals(currentMode)) {
                currentMode = state.mode;
                changed = true;
            }
            if (state.base != null && !state.base.equals(currentBase)) {
                currentBase = state.base;
                changed = true;
            }
        }

        return changed;
    }

    public static boolean isFullMode() {
        return currentMode == AccessMode.FULL;
    }

    public static boolean isDemoMode() {
        return currentMode == AccessMode.DEMO;
    }

    public static boolean isPromoMode() {
        return currentMode == AccessMode.PROMO;
    }

    /**
     * The current product is used without a full licence (demo or promo).
     */
    public static boolean isFreeVersion() {
        return !isFullMode();
    }

    /**
     * Whether a network connection is available.
     */
    public static boolean isOnline() {
        final ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static String getCurrentBase() {
        return currentBase;
    }

    private static SharedPreferences getPrefs() {
        // OD API mode uses a separate file. Multi-process mode is used when standalone is forced
        // or in OD API mode.
        String prefsFile = !odApiMode ? "lapp_normal" : "lapp_odapi";
        int mode = PrefsFile.isStandaloneForced() || odApiMode ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;

        return instance.getSharedPreferences(prefsFile, mode);
    }

    /**
     * Returns last saved application state. If valid state is not available,
     * <b>null</b> is returned.
     *
     * @return Recreated state object or <b>null</b> if state cannot be restored.
     */
    private static SavedState loadSavedState() {
        // Returns null unless the saved id resolves to a catalog product. A missing mode defaults
        // to "full". An unknown mode key makes fromKey throw.
        SavedState wrapper = null;
        final SharedPreferences prefs = getPrefs();

        final String lastProductId = prefs.getString("last_product_id", null);
        final SavedState state = new SavedState();

        // product id must always point to existing dictionary
        if (lastProductId != null) {
            state.product = AppSettings.getInstance().findProduct(lastProductId);
            if (state.product != null) {
                // restore license
                state.mode = AccessMode.fromKey(
                        prefs.getString("mode", AccessMode.FULL.key));
                state.base = prefs.getString("base", null);
                wrapper = state;
            }
        }

        return wrapper;
    }

    /* ========================================================================
     * INTERFACE
     * ========================================================================
     */

    public DictionaryManager2 getSessionFor(Activity activity) {
        DictionaryManager2 sm;
        if (sessionManager == null) {
            sm = createSession();
        } else {
            sm = sessionManager;
        }

        // The existing session is reused and only its activity is replaced.
        return sm.setActivity(activity);
    }

    /**
     * Resets current application settings with provided values.
     *
     * @param product Product to set
     * @param pref1   Access mode and base
     * @param setDict <b>true</b> to change dictionary
     */
    public void setProductFromState(Product2 product, ResourceRef pref1, boolean setDict) {
        setProductMode(product, pref1.source, pref1.path, setDict);
    }

    /**
     * Changes current application settings with provided values and creates
     * a new session.
     *
     * @param product       Product to set
     * @param server        Access mode
     * @param licenseOption Base dictionary
     */
    public void setProduct(Product2 product, AccessMode server, String licenseOption) {
        setProductMode(product, server, licenseOption, true);
    }

    /**
     * Resets current application settings with provided values.
     *
     * @param product        Product to set
     * @param mode           Access mode
     * @param base           Base dictionary
     * @param prepareSession <b>true</b> to change dictionary
     */
    public void setProductMode(Product2 product, AccessMode mode, String base, boolean prepareSession) {
        // keep settings if container forced
        if (!PrefsFile.isContainerForced()) {
            // Saved before the state is reset; when the container is forced, only the in-memory
            // fields below change.
            getPrefs().edit()
                    .putString("last_product_id", product.id)
                    .putString("mode", mode.key)
                    .putString("base", base)
                    .apply();
        }

        // close old session
        releaseState();

        // set current mode
        currentProduct = product;
        currentMode = mode;
        currentBase = base;

        // create session object for product
        if (prepareSession) {
            // Without prepareSession, no session exists until getSessionFor or getOrCreateSession
            // creates one.
            createSession();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextInstaller.install(base);
    }

    /**
     * Prepares session manager for provided activity by:
     * - creating new session object if none exist
     * - assigning activity
     * - starting engine if session is not ready
     *
     * @param activity Activity which needs to use dictionary session
     * @return session manager
     */
    public DictionaryManager2 getReadySession(final Activity activity) {
        DictionaryManager2 manager = getSessionFor(activity);
        if (!manager.isReady()) {
            // The engine result is not checked here; callers can test isReady().
            manager.initEngine(true);
        }

        return manager;
    }

    public AnalyticsTracker getDictionaryEngine() {
        return dictionaryEngine;
    }

    /**
     * Handles global initialization tasks.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Utils.Debug.loadVerboseSetting(this);
        // Relies on instance, which the constructor has already set.
        initPreferences();
        MediaMountWatcher.getInstance().registerReceiver();
        if (AppSettings.isStandaloneBuild()) {
            PrefsFile.forceStandalone();
        }
        if (FontProvider.isCustomFontEnabled()) {
            FontProvider.init(this);
        }
        NewsManager.getInstance().init(this,
                new NewsNotificationProvider(this));

        dictionaryEngine = AnalyticsTracker.create(this);
        DeviceUtils.init(this);
        VoiceInputHandler.initialize(this);
        // The account manager is initialised only when accounts are enabled in the app settings.
        if (AppSettings.getInstance().isAccountEnabled()) {
            AccountManager.getInstance().onAppStart(this);
        }
        Utils.executeParallel(new BasesCleanupTask(), this);
    }

    /** Resources of the pen SDK's screens: 0 theme, 1 titled list, 2 and 3 languages, 18 caption. */
    @Override
    public int getResource(int index) {
        switch (index) {
            case 0: return R.style.PenReaderTheme;
            case 1: return R.layout.pen_titled_list;
            case 2: return R.array.pen_language_names;
            case 3: return R.array.pen_language_codes;
            case 18: return R.string.pen_copybook_caption;
            default: return 0;
        }
    }

    /** The pen languages: 21 the current product's source language, 22 its target language. */
    @Override
    public String getStringById(int index) {
        final Product2 product = getCurrentProduct();
        if (product == null || (index != 21 && index != 22)) {
            return null;
        }
        return index == 21 ? product.fromLang : product.toLang;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        closeSession();
        MediaMountWatcher.getInstance().unregisterReceiver();
    }

    /**
     * Checks for availability of session object for current application.
     *
     * @return true or false
     */
    public boolean hasSession() {
        return sessionManager != null;
    }

    /**
     * Reloads the current session, if any.
     */
    public void stopSession() {
        if (sessionManager != null) {
            sessionManager.reload();
        }
    }

    /**
     * Checks for availability of open session.
     *
     * @return <b>true</b> if session is available and open.
     */
    public boolean isSessionOpen() {
        return sessionManager != null && sessionManager.isReady();
    }

    /**
     * Checks for availability and safety of session.
     *
     * @return <b>true</b> if session is open and not busy.
     */
    public boolean isSessionLocked() {
        // True only when the session is open and not busy.
        return isSessionOpen() && !sessionManager.isBusy();
    }

    /**
     * Returns existing or newly created instance of session.
     */
    public DictionaryManager2 getOrCreateSession() {
        return sessionManager == null ? createSession() : sessionManager;
    }

    /**
     * Returns name of current process
     *
     * @return Name of currently running process
     */
    public String getCurrentProcessName() {
        final int pid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo processInfo: manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        // Returned when no running process matches this pid.
        return "";
    }

    /* ========================================================================
     * INTERNAL STUFF
     * ========================================================================
     */

    /**
     * Access mode
     */
    public enum AccessMode {

        FULL("full"), DEMO("demo"), PROMO("promo");

        final String key;

        AccessMode(final String key) {
            this.key = key;
        }

        public static AccessMode fromProduct(final Product2 dictionary) {
            // Any known license type gives FULL. Otherwise the product's promo decides between
            // PROMO and DEMO.
            return LicenseType.typeOf(dictionary) != LicenseType.UNKNOWN
                    ? FULL
                    : (dictionary.isPromo() ? PROMO : DEMO);
        }

        static AccessMode fromKey(final String key) {
            for (AccessMode type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            // Thrown for any key that matches no mode, including null.
            throw new IllegalStateException();
        }

        boolean isAnyOf(final AccessMode... types) {
            // Returns false when called with no arguments.
            boolean matches = false;
            for (AccessMode type : types) {
                if (this == type) {
                    matches = true;
                    break;
                }
            }

            return matches;
        }
    }

    /**
     * Internal: state structure for {@link LaunchApplication#loadSavedState()}.
     */
    public static class SavedState {
        Product2 product;
        AccessMode mode;
        String base;
    }
}
