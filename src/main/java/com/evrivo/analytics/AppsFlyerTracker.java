/*
 * Reports analytics events to AppsFlyer through a replaceable delegate: setup installs an inner
 * event tracker when the ga_adjustment setting is on and an AppsFlyer key is configured, and a
 * NoOpTracker otherwise. Every tracking call on the outer object is forwarded unchanged to that
 * delegate. The inner tracker turns each call into a string-keyed map and an event name, then
 * either sends it with AppsFlyerLib or, in log-only mode, writes it to the log. The outer tracker
 * always builds it with log-only off.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;

import java.util.HashMap;
import java.util.Map;

class AppsFlyerTracker extends AnalyticsTracker {

    /**
     * Assigned by setup while the superclass constructor runs; it has no initializer, which would
     * otherwise reset it to null right afterwards.
     */
    private AnalyticsTracker delegate;

    AppsFlyerTracker(Application application) {
        super(application);
    }

    @Override
    protected void setup(Application application, boolean isAdjustmentEnabled) {
        // Each enabling call builds a new inner tracker, whose constructor starts AppsFlyer
        // tracking with the current key; passing false selects real sending rather than log-only.
        if (isAdjustmentEnabled && isEnabled()) {
            delegate = new AppsFlyerEventTracker(application, false);
        } else {
            delegate = new NoOpTracker(application);
        }
    }

    @Override
    public void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                              String sourceName) {
        delegate.trackPurchase(purchasedProduct, purchase, sourceName);
    }

    @Override
    public void trackMigration(ProductInfo product) {
        delegate.trackMigration(product);
    }

    @Override
    public void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName) {
        delegate.trackCommerceEvent(product, action, sourceName);
    }

    @Override
    public void trackProductEvent(ProductInfo product, String category) {
        delegate.trackProductEvent(product, category);
    }

    @Override
    public void trackScreen(String screenName) {
        delegate.trackScreen(screenName);
    }

    @Override
    public void trackScreenWithProduct(String screenName, ProductInfo product, CommerceAction action) {
        delegate.trackScreenWithProduct(screenName, product, action);
    }

    @Override
    public void trackActionEvent(String action, String label, String referredUri) {
        delegate.trackActionEvent(action, label, referredUri);
    }

    @Override
    public boolean isEnabled() {
        // True only when AppSettings holds a non-empty AppsFlyer key, which setup also requires
        // before creating the real delegate.
        return !TextUtils.isEmpty(AppSettings.getInstance().getAppsFlyerKey());
    }

    /**
     * Non-static inner class that extends AnalyticsTracker itself, so it has its own referredUri
     * field, and its inherited constructor runs the empty setup below.
     */
    private class AppsFlyerEventTracker extends AnalyticsTracker {
        private final boolean logOnly;
        private final Context context;

        private AppsFlyerEventTracker(Application application, boolean logOnly) {
            super(application);
            this.logOnly = logOnly;
            context = application.getApplicationContext();
            // In log-only mode AppsFlyer is never started and events only reach the log.
            if (!this.logOnly) {
                com.appsflyer.AppsFlyerLib.getInstance().startTracking(application, AppSettings.getInstance().getAppsFlyerKey());
                Log.i("shdd", "af");
            }
        }

        private void recordPurchase(ProductInfo product, String purchaseState, String sourceName) {
            // Only purchase state "0" is reported; "1", "2" and a null state return here before
            // any map is built.
            if (!"0".equals(purchaseState)) {
                return;
            }
            // For example a price of 0.99 adds af_revenue, while 0.0 or 0.05 sends the event
            // without revenue; label, product_name and brand_name are put even when null, which
            // HashMap accepts.
            Map<String, Object> params = new HashMap<>();
            if (product.price > 0.1) { // revenue only for non-trivial prices
                params.put("af_revenue", product.price);
            }
            params.put("af_content_type", "IAP");
            params.put("af_content_id", product.productId);
            params.put("af_receipt_id", product.transactionId);
            params.put("af_quantity", 1);
            if (!TextUtils.isEmpty(product.currency)) {
                params.put("af_currency", product.currency);
            }
            params.put("label", sourceName);
            params.put("product_name", product.productName);
            params.put("brand_name", product.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            sendAppsFlyerEvent(params, "af_purchase");
        }

        /**
         * Single exit point for every event method in this class, choosing between the log and
         * AppsFlyerLib by logOnly.
         */
        private void sendAppsFlyerEvent(Map<String, Object> params, String eventName) {
            if (logOnly) {
                logEvent(params, eventName);
            } else {
                com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, eventName, params);
            }
        }

        private void logEvent(Map<String, Object> params, String eventName) {
            Log.w("shdd", "AppsFlyer track. " + eventName + " map : " + params);
        }

        @Override
        protected void setup(Application application, boolean isAdjustmentEnabled) {

        }

        @Override
        public void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                                  String sourceName) {
            // Builds the reported price from the product's license prices, replaced by the offer's
            // result when the product has an offer, and uses the order ID as the receipt ID.
            ProductInfo product = new ProductInfo(purchasedProduct);
            LicenseType.Discount discount = LicenseType.getPrices(purchasedProduct);
            if (purchasedProduct.hasOffer()) {
                discount = purchasedProduct.getOffer().apply(discount);
            }
            product.price = discount.price.amount;
            product.currency = discount.price.currency;
            product.transactionId = purchase.orderId;
            recordPurchase(product, purchase.purchaseState, sourceName);
        }

        @Override
        public void trackMigration(ProductInfo product) {
            Map<String, Object> params = new HashMap<>();
            params.put("af_content_id", product.productId);
            params.put("product_name", product.productName);
            params.put("brand_name", product.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            sendAppsFlyerEvent(params, "Migration");
        }

        @Override
        public void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName) {
            Map<String, Object> params = new HashMap<>();
            // The CommerceAction value itself is stored, not a string.
            params.put("action", action);
            // With no source name the label falls back to the ID and the name with HTML removed,
            // so ID p1 and name <b>Pro</b> give "p1, Pro".
            if (sourceName == null) {
                sourceName = String.format("%s, %s", product.productId,
                        Html.fromHtml(product.productName).toString());
            }
            params.put("label", sourceName);
            params.put("af_content_id", product.productId);
            params.put("product_name", product.productName);
            params.put("brand_name", product.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            sendAppsFlyerEvent(params, "Commerce");
        }

        @Override
        public void trackProductEvent(ProductInfo product, String category) {
            Map<String, Object> params = new HashMap<>();
            params.put("af_content_id", product.productId);
            params.put("af_quantity", 1);
            params.put("code", product.couponCode);
            params.put("product_name", product.productName);
            params.put("brand_name", product.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            // The category becomes the event name, so trackSerialCode sends an event named Serial
            // Code and trackAccountEvent one named after the account label, such as IVS.
            sendAppsFlyerEvent(params, category);
        }

        @Override
        public void trackScreen(String screenName) {
            Map<String, Object> params = new HashMap<>();
            params.put("screen_name", screenName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            // Plain screens and product screens share the screen_open event name and differ only
            // in their parameters.
            sendAppsFlyerEvent(params, "screen_open");
        }

        @Override
        public void trackScreenWithProduct(String screenName, ProductInfo product, CommerceAction action) {
            Map<String, Object> params = new HashMap<>();
            params.put("screen_name", screenName);
            params.put("action", action);
            params.put("af_content_id", product.productId);
            params.put("product_name", product.productName);
            params.put("brand_name", product.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            sendAppsFlyerEvent(params, "screen_open");
        }

        @Override
        public void trackActionEvent(String action, String label, String referredUri) {
            // Uses the referredUri parameter, which hides the field; label and referrer are added
            // only when non-empty.
            Map<String, Object> params = new HashMap<>();
            params.put("action", action);
            if (!TextUtils.isEmpty(label)) {
                params.put("label", label);
            }
            if (!TextUtils.isEmpty(referredUri)) {
                params.put("referred_uri", referredUri);
            }
            sendAppsFlyerEvent(params, "Action");
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
