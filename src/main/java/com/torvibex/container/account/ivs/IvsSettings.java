/*
 * Supplies the IVS component's configuration from three sources: a multi-process preferences file
 * named "ivs-component" for plain key/value storage and the device id, the catalog preferences for
 * an optional backyard URL override, and the brand specs singleton for server URLs, file name, SSL
 * factory and test flag. Platform id, service type and both timeouts are fixed values. The getters
 * read their source on each call and keep no copy, except the device id, which is persisted on
 * first use.
 */
package com.torvibex.container.account.ivs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

import javax.net.ssl.SSLSocketFactory;

import shdd.android.components.ivs.IvsConfig;
import shdd.android.components.ivs.account.platform.Platform;

/**
 * Configuration for the IVS component, backed by shared preferences and the brand specs.
 */
public class IvsSettings implements IvsConfig {
    /** Key in the "c" preferences that points the IVS server URL elsewhere (a local stand-in). */
    public static final String PREF_BACKYARD_URL = "backyard_url";

    /**
     * Static, so every instance shares it; getDeviceId overwrites it with the stored value on each
     * call, so it holds the last id returned rather than skipping the preference read.
     */
    private static String deviceIdCache = null;

    private final Context context;

    private final SharedPreferences preferences;

    public IvsSettings(Context context) {
        this.context = context;
        // Every instance opens the same "ivs-component" file in multi-process mode, so values
        // written through one instance, such as the device id, are read back by the others.
        this.preferences = context.getSharedPreferences("ivs-component", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public String getLocale() {
        return context.getString(R.string.locale);
    }

    @Override
    public String getString(String key) {
        // Returns null for an absent key; getDeviceId relies on that null to detect a missing id.
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        // apply writes to disk asynchronously, but the new value is visible at once to getString
        // on the same preferences.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String getDeviceId() {
        // a device id that is not stored yet is generated once and kept
        if ((deviceIdCache = getString("deviceId")) == null) {
            // Only when nothing is stored is an id computed from the device and saved, so later
            // calls and other instances return the same persisted value.
            deviceIdCache = DeviceUtils.getDeviceId(context);
            putString("deviceId", deviceIdCache);
        }
        return deviceIdCache;
    }

    @Override
    public String getPlatformId() {
        return String.valueOf(Platform.ANDROID.id);
    }

    @Override
    public String getBackyardUrl() {
        final String url = PrefsFile.getPrefs(context, PrefsFile.Catalog).getString(PREF_BACKYARD_URL, null);
        // A null or empty override both fall back to the brand URL, so clearing the key to ""
        // disables the override.
        return TextUtils.isEmpty(url) ? BrandSpecs.getInstance().getBackyardUrl() : url;
    }

    @Override
    public String getServerUrl() {
        return BrandSpecs.getInstance().getSerialKeyword();
    }

    @Override
    public String getDeviceServerUrl() {
        // The device endpoint is the serial keyword with "/device" appended, e.g. a keyword "K"
        // gives "K/device".
        return BrandSpecs.getInstance().getSerialKeyword() + "/device";
    }

    @Override
    public String getServiceType() {
        return "iap";
    }

    @Override
    public String getFileName() {
        return BrandSpecs.getInstance().getShddFileName();
    }

    @Override
    public int getConnectTimeout() {
        return 5000;
    }

    @Override
    public int getReadTimeout() {
        return 20000;
    }

    @Override
    public SSLSocketFactory getSslSocketFactory() {
        return BrandSpecs.getInstance().getSslSocketFactory();
    }

    @Override
    public boolean isTestMode() {
        return BrandSpecs.getInstance().isTestEnvironment();
    }
}
