/*
 * Defines the shared interface for analytics back ends and chooses one at startup: create reads
 * the configured AnalyticsProvider from AppSettings, and that enum constant builds the matching
 * tracker. NO_ANALYTICS falls back to a NoOpTracker. The constructor runs setup at once with the
 * ga_adjustment setting, and init runs it again against the launch application, re-reading the
 * setting. Convenience methods such as trackAccountEvent, trackCommerce, trackAction and
 * trackSerialCode funnel into the abstract per-back-end methods, filling in a fixed category or a
 * null source or referrer.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;
import com.evrivo.settings.SettingsStore;

public abstract class AnalyticsTracker {

    /**
     * Referrer URI attached to tracked events.
     */
    String referredUri;

    /**
     * setup is an overridable call made from this constructor, so it runs before a subclass's own
     * constructor body and field initializers; a field initializer in a subclass would overwrite
     * whatever setup stored there.
     */
    AnalyticsTracker(Application application) {
        setup(application, isAdjustmentEnabled());
    }

    public static AnalyticsTracker create(Application application) {
        AnalyticsProvider provider = AppSettings.getInstance().getAnalyticsProvider();
        return provider.createTracker(application);
    }

    /**
     * Combines two account flags into one user-type name, for example true and false gives
     * CODE_USER; false and false gives null, so callers must allow for no label.
     */
    public static String userTypeLabel(boolean oldCodeAccount, boolean ivsAccountExist) {
        String userName;
        if (oldCodeAccount && ivsAccountExist) {
            userName = "IVS_AND_CODE_USER";
        } else if (oldCodeAccount) {
            userName = "CODE_USER";
        } else if (ivsAccountExist) {
            userName = "IVS_USER";
        } else {
            userName = null;
        }
        return userName;
    }

    public enum AnalyticsProvider {
        NO_ANALYTICS,
        GA {
            @Override
            public AnalyticsTracker createTracker(Application application) {
                return new GoogleAnalyticsTracker(application);
            }
        },
        APPSFLYER {
            @Override
            public AnalyticsTracker createTracker(Application application) {
                return new AppsFlyerTracker(application);
            }
        },
        FIREBASE {
            @Override
            public AnalyticsTracker createTracker(Application application) {
                return new FirebaseTracker(application);
            }
        };

        /**
         * Matching is exact and case-sensitive, so "GA" or " ga" returns defaultValue, as do null,
         * empty and unknown names.
         */
        public static AnalyticsProvider fromName(String name, AnalyticsProvider defaultValue) {
            if (!TextUtils.isEmpty(name)) {
                switch (name) {
                    case "ga":
                        return GA;
                    case "appsflyer":
                        return APPSFLYER;
                    case "firebase":
                        return FIREBASE;
                    default:
                        break;
                }
            }
            return defaultValue;
        }

        /**
         * Default for constants without their own override, which here is only NO_ANALYTICS.
         */
        AnalyticsTracker createTracker(Application application) {
            return new NoOpTracker(application);
        }
    }

    private boolean isAdjustmentEnabled() {
        return SettingsStore.getBoolean("ga_adjustment", true);
    }

    public void init() {
        setup(LaunchApplication.getInstance(), isAdjustmentEnabled());
    }

    protected abstract void setup(Application application, boolean isAdjustmentEnabled);

    public synchronized void setReferredUri(Uri uri) {
        // Stores the URI's string form, or null when uri is null; event methods add referredUri to
        // their payloads only when it is non-empty.
        referredUri = uri == null ? null : uri.toString();
    }

    public abstract void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                                       String sourceName);

    public abstract void trackMigration(ProductInfo product);

    public synchronized void trackAccountEvent(ProductInfo product, AccountType accountType) {
        trackProductEvent(product, accountType.getLabel());
    }

    public synchronized void trackCommerce(ProductInfo product, CommerceAction action) {
        trackCommerceEvent(product, action, null);
    }

    public abstract void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName);

    protected abstract void trackProductEvent(ProductInfo product, String screen);

    public abstract void trackScreen(String screenName);

    public abstract void trackScreenWithProduct(String screenName,
                                                ProductInfo product, CommerceAction action);

    public synchronized void trackAction(String action, String label) {
        // Passes null as the referrer, so events sent this way carry none even after
        // setReferredUri, because trackActionEvent reads its parameter rather than the field.
        trackActionEvent(action, label, null);
    }

    public abstract void trackActionEvent(String action, String label, String referredUri);

    // maps a purchase state code to a product action name
    String actionName(String purchaseState) {
        // For example "0" gives purchase and "2" gives refund; any other code yields null, and a
        // null purchaseState throws NullPointerException because a switch on a String dereferences
        // it.
        String actionName = null;
        switch (purchaseState) {
            case "2":
                actionName = "refund";
                break;
            case "1":
                actionName = "remove";
                break;
            case "0":
                actionName = "purchase";
                break;
        }
        return actionName;
    }

    public synchronized void trackSerialCode(ProductInfo product) {
        trackProductEvent(product, "Serial Code");
    }

    public abstract boolean isEnabled();

}
