// Stands for the in-house component library's news client (shdd news): what the app tells it.
package shdd.android.components.news;

import android.content.Context;

public final class NewsConfig {

    public enum Mode { STANDALONE_MODE, CONTAINER_MODE }

    public enum Param { LOCALE, CATALOG_OR_PRODUCT_ID, ADS_NOTIFICATION_BANNER_TITLE, HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME }

    /** The app's side of the news client. */
    public interface Provider {
        boolean isNotificationEnabled();

        boolean isDevelopmentMode();

        boolean isNewsEnabled();

        String getClientId();

        Mode getMode();

        /** The targeting string of the products the user holds. */
        String getPrcs();

        Context getContext();

        String getParam(Param param);

        NotificationResources getNotificationResources();
    }
}
