// Stands in for the configuration the IVS account component (shdd.android.components, not published) asks its host app for.
package shdd.android.components.ivs;

import javax.net.ssl.SSLSocketFactory;

public interface IvsConfig {
    String getLocale();

    /** The component's stored value of key, or null. */
    String getString(String key);

    void putString(String key, String value);

    String getDeviceId();

    String getPlatformId();

    /** Base URL of the IVS server. */
    String getBackyardUrl();

    String getServerUrl();

    String getDeviceServerUrl();

    String getServiceType();

    String getFileName();

    int getConnectTimeout();

    int getReadTimeout();

    /** null for the platform's default. */
    SSLSocketFactory getSslSocketFactory();

    boolean isTestMode();
}
