/*
 * Keeps application settings in a SettingsStorage that is created on a background thread while the
 * constructor waits, and reads and writes values through the object that createGson builds. The
 * constructor records the named storages, starts SettingsLoadTask and blocks on lock. The task
 * creates the storage or records initError, and may then move legacy SharedPreferences values into
 * the application settings. lock guards the storage and the settings listeners, while the
 * application listeners use their own list as monitor. getValue and putValue both pass
 * checkInitialized first, so a failed load surfaces as ManagerInitException with the storage error
 * as its cause.
 */
package com.galmefen.settings_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;

import app.common.core.Component;
import app.common.settings.ApplicationSettings;
import app.common.settings.MigrationCallback;
import app.common.settings.OnApplicationSettingsChangedListener;
import app.common.settings.OnSettingsChangedListener;
import app.common.settings.SettingsManager;
import app.common.settings.SettingsStorage;
import app.common.settings.Storage;
import app.common.settings.StoredSettings;
import app.common.settings.exceptions.ManagerInitException;
import app.common.settings.exceptions.StorageException;
import app.common.settings.exceptions.WrongTypeException;

import e.b.c.d0;
import e.b.c.e0;
import e.b.c.j_2;
import e.b.c.k_2;
import e.b.c.l_2;
import e.b.c.o;
import e.b.c.w;
import e.b.c.x;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BaseSettingsManager extends SettingsManager {
    public Component component;
    public final Map<String, Storage> storages = new HashMap();
    public final Object lock = new Object();
    public StorageException initError = null;
    public volatile SettingsStorage settingsStorage = null;
    public final List<OnSettingsChangedListener> settingsListeners = new ArrayList();
    public final List<OnApplicationSettingsChangedListener> applicationListeners = new ArrayList();
    public final Map<String, StoredSettings> settingsCache = new HashMap();
    public final AtomicReference<StoredSettings> defaultStorage = new AtomicReference<>();
    /**
     * createGson registers every entry again on each call, so a change here affects the next read
     * or write.
     */
    public Map<Class, TypeAdapter> typeAdapters = new HashMap<>();

    public BaseSettingsManager(Context context, Storage[] configs, MigrationCallback callback) throws ManagerInitException {
        AtomicBoolean gsonConfiguredCheck = new AtomicBoolean(false);
        // A repeated storage name throws ManagerInitException before the load task is started,
        // leaving storages only partly filled.
        for (Storage config : configs) {
            if (!this.storages.containsKey(config.getName())) {
                this.storages.put(config.getName(), config);
            } else {
                throw new ManagerInitException("Two storages have the same names ");
            }
        }
        // wait releases lock, and that is the only moment the task can enter its own synchronized
        // block. The task notifies first but keeps the lock until the storage is built, so the
        // constructor cannot reacquire lock and return until settingsStorage or initError has been
        // set.
        synchronized (this.lock) {
            new SettingsLoadTask(this, context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            try {
                this.lock.wait();
            } catch (InterruptedException e2) {
            }
        }
    }

    /**
     * The target type is the runtime class of defaultValue, not T: a default of 5 is read as
     * Integer, and a default of new ApplicationSettings() as ApplicationSettings. A null default
     * therefore throws at getClass, and a null converted value falls back to the default.
     */
    @Override // SettingsManager
    public <T> T getValue(String key, T defaultValue) throws ManagerInitException, WrongTypeException {
        String data;
        // The unlocked check fails fast; the second one runs inside lock, where the load task
        // cannot be writing settingsStorage.
        checkInitialized();
        synchronized (this.lock) {
            checkInitialized();
            // primaryData is looked up first; secondaryData is consulted only when the primary map
            // returns null for the key.
            data = this.settingsStorage.primaryData.entries.get(key);
            if (data == null) {
                data = this.settingsStorage.secondaryData.values.get(key);
            }
        }
        try {
            T value = (T) createGson().d(data, defaultValue.getClass());
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (x unused) {
            // A conversion failure of type x reaches the caller as WrongTypeException rather than
            // as the raw error.
            throw new WrongTypeException("Stored value is unassignable to required type");
        }
    }

    /**
     * persistent selects PERSISTENT_DATA, otherwise LOCAL_DATA. Listeners are called while lock is
     * held and receive the original Serializable, so a slow listener delays every other read and
     * write.
     */
    @Override // SettingsManager
    public void putValue(String key, Serializable value, boolean persistent) throws ManagerInitException {
        synchronized (this.lock) {
            checkInitialized();
            this.settingsStorage.put(key, createGson().h(value), persistent ? SettingsStorage.DataType.PERSISTENT_DATA : SettingsStorage.DataType.LOCAL_DATA);
            for (OnSettingsChangedListener listener2 : this.settingsListeners) {
                listener2.onSettingsChanged(key, value);
            }
        }
    }

    @Override // SettingsManager
    public void applyApplicationSettings(ApplicationSettings appSettings) throws ManagerInitException {
        // The value is stored as persistent data under the fixed key
        // settings_manager.application_settings, so OnSettingsChangedListener instances hear the
        // change before the application listeners below.
        putValue("settings_manager.application_settings", appSettings, true);
        // The copy is taken under the list's monitor and walked outside it, so a listener may
        // register or unregister during its own callback without disturbing the iteration.
        ArrayList<OnApplicationSettingsChangedListener> listenersCopy = null;
        synchronized (this.applicationListeners) {
            listenersCopy = new ArrayList<>(this.applicationListeners);
        }
        for (OnApplicationSettingsChangedListener listener2 : listenersCopy) {
            listener2.onApplicationSettingsChanged(appSettings);
        }
    }

    // registers each adapter the same way the builder's own registration does
    public final j_2 createGson() {
        // A new builder is made on every call, with the lowercase enum factory added before any
        // entry of typeAdapters.
        k_2 builder = new k_2();
        builder.e_4.add(new LowercaseEnumTypeAdapterFactory());
        for (Map.Entry<Class, TypeAdapter> entry : this.typeAdapters.entrySet()) {
            Type type = entry.getKey();
            Object adapter = entry.getValue();
            Objects.requireNonNull(type);
            boolean validFactory = false;
            // The branches below are not exclusive: an adapter that is both l_2 and d0, for
            // example, is registered once for each matching branch.
            // BaseSettingsManager.TypeAdapter implements w and o, so its instances take the
            // SingleTypeFactory branch.
            if ((adapter instanceof w) || (adapter instanceof o) || (adapter instanceof l_2) || (adapter instanceof d0)) {
                validFactory = true;
            }
            d.z.b.f(validFactory);
            if (adapter instanceof l_2) {
                builder.d.put(type, (l_2) adapter);
            }
            if ((adapter instanceof w) || (adapter instanceof o)) {
                final e.b.c.h0.a<?> typeToken = new e.b.c.h0.a<>(type);
                builder.e_4.add(new TreeTypeAdapter.SingleTypeFactory(adapter, typeToken, typeToken.b == typeToken.a_4, null));
            }
            if (adapter instanceof d0) {
                e0 typeAdapter = TypeAdapters.a(new e.b.c.h0.a<>(type), (d0) adapter);
                builder.e_4.add(typeAdapter);
            }
        }
        return builder.a();
    }

    /**
     * Any WrongTypeException or ManagerInitException yields a fresh ApplicationSettings, so
     * callers get defaults instead of an exception before the load finishes or after it fails.
     */
    @Override // SettingsManager
    public ApplicationSettings getApplicationSettings() {
        try {
            return (ApplicationSettings) getValue("settings_manager.application_settings", new ApplicationSettings());
        } catch (WrongTypeException | ManagerInitException e2) {
            return new ApplicationSettings();
        }
    }

    /**
     * A listener that implements both interfaces goes into both lists; contains, judged by equals,
     * makes a repeated registration a no-op.
     */
    @Override // SettingsManager
    public void registerListener(SettingsManager.Listener listener2) {
        if (listener2 instanceof OnSettingsChangedListener) {
            synchronized (this.lock) {
                if (!this.settingsListeners.contains(listener2)) {
                    this.settingsListeners.add((OnSettingsChangedListener) listener2);
                }
            }
        }
        if (listener2 instanceof OnApplicationSettingsChangedListener) {
            synchronized (this.applicationListeners) {
                if (!this.applicationListeners.contains(listener2)) {
                    this.applicationListeners.add((OnApplicationSettingsChangedListener) listener2);
                }
            }
        }
    }

    /**
     * Application listeners are removed without a type check; remove does nothing for an object
     * that is not in the list.
     */
    @Override // SettingsManager
    public void unregisterListener(SettingsManager.Listener listener2) {
        if (listener2 instanceof OnSettingsChangedListener) {
            synchronized (this.lock) {
                this.settingsListeners.remove(listener2);
            }
        }
        synchronized (this.applicationListeners) {
            this.applicationListeners.remove(listener2);
        }
    }

    /**
     * initError becomes the cause only when storage creation threw, so a manager that has simply
     * not finished loading throws without a cause.
     */
    public final void checkInitialized() throws ManagerInitException {
        if (this.settingsStorage == null) {
            ManagerInitException exception = new ManagerInitException("Manager not initialized");
            StorageException error = this.initError;
            if (error != null) {
                exception.initCause(error);
            }
            throw exception;
        }
    }

    /**
     * Holds the manager and the context only through weak references, so the pending task alone
     * keeps neither of them reachable.
     */
    public static class SettingsLoadTask extends AsyncTask<Void, Void, Void> {
        public final MigrationCallback callback;
        public final WeakReference<Context> contextRef;
        public final WeakReference<BaseSettingsManager> managerRef;

        public SettingsLoadTask(BaseSettingsManager manager, Context context, MigrationCallback callback2) {
            this.managerRef = new WeakReference<>(manager);
            this.contextRef = new WeakReference<>(context);
            this.callback = callback2;
        }

        @Override
        public Void doInBackground(Void... voids) {
            BaseSettingsManager manager = this.managerRef.get();
            Context context = this.contextRef.get();
            // settingsStorage and initError are written inside this block, while the waiting
            // constructor still cannot reacquire lock.
            synchronized (manager.lock) {
                manager.lock.notify();
                try {
                    manager.settingsStorage = new SettingsStorage(context);
                } catch (StorageException e2) {
                    // On failure the storage stays null, and the error is kept for
                    // checkInitialized to attach as the cause of later ManagerInitException
                    // throws.
                    manager.settingsStorage = null;
                    manager.initError = e2;
                }
            }
            MigrationCallback migrationCallback = this.callback;
            // Migration needs both a non-null callback and a successfully created storage.
            if (migrationCallback != null && manager.settingsStorage != null) {
                // moves values from the legacy preference files into the application settings
                SettingsManager settingsManager = this.managerRef.get();
                Context appContext = this.contextRef.get();
                ApplicationSettings settings = settingsManager.getApplicationSettings();
                // The first file name is the package name plus _preferences, the default
                // SharedPreferences file name on Android, and mode 0 opens it as private.
                SharedPreferences preferences = appContext.getSharedPreferences(appContext.getPackageName()
                        + "_preferences", 0);
                SharedPreferences containerPreferences = appContext.getSharedPreferences("mcontainer_settings_preference_name",
                        0);
                // Each legacy key is copied only when present and is then removed with apply, so a
                // later start finds the key gone and skips it.
                if (preferences.contains("list_text_size")) {
                    settings.setListTextSize(preferences.getFloat("list_text_size", ApplicationSettings.DEFAULT_LIST_TEXT_SIZE));
                    preferences.edit().remove("list_text_size").apply();
                }
                if (preferences.contains("font_size")) {
                    // font_size holds hundredths as an int: 150 becomes 1.5, and a stored -100
                    // becomes -1.0, which selects DEFAULT_FONT_SIZE instead.
                    float fontSize = preferences.getInt("font_size", -100) / 100.0F;
                    settings.setFontSize(fontSize == -1.0F ? ApplicationSettings.DEFAULT_FONT_SIZE : fontSize);
                    preferences.edit().remove("font_size").apply();
                }
                if (preferences.contains("key_keyboard")) {
                    boolean defaultShowKeyboard = ApplicationSettings.DEFAULT_SHOW_KEYBOARD;
                    // Because contains was checked first, the getBoolean fallbacks here and below
                    // never decide the migrated value.
                    settings.showKeyboard = preferences.getBoolean("key_keyboard", false);
                    preferences.edit().remove("key_keyboard").apply();
                }
                if (preferences.contains("key_highlight")) {
                    boolean defaultHighlight = ApplicationSettings.DEFAULT_HIGHLIGHT;
                    settings.highlight = preferences.getBoolean("key_highlight", true);
                    preferences.edit().remove("key_highlight").apply();
                }
                if (preferences.contains("key_match_font")) {
                    settings.matchFont = preferences.getBoolean("key_match_font", true);
                    preferences.edit().remove("key_match_font").apply();
                }
                // The ads consent is read from the separate mcontainer preference file, not from
                // the package preference file.
                if (containerPreferences.contains("preference_ads_agree")) {
                    boolean defaultAdsAgree = ApplicationSettings.DEFAULT_ADS_AGREE;
                    settings.adsAgree = containerPreferences.getBoolean("preference_ads_agree", true);
                    containerPreferences.edit().remove("preference_ads_agree").apply();
                }
                // Migration runs only after a successful initialization; a failure here is only
                // reported and the migrated values are not kept.
                try {
                    // This call goes through putValue, so settings listeners and application
                    // listeners registered by now are notified on this background thread.
                    settingsManager.applyApplicationSettings(settings);
                } catch (ManagerInitException e3) {
                    e3.printStackTrace();
                } catch (StorageException e4) {
                    e4.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Combines the w and o interfaces in one abstract type, so every map entry of this type is
     * registered through the SingleTypeFactory branch of createGson.
     */
    public static abstract class TypeAdapter<T> implements w<T>, o<T> {
    }
}
