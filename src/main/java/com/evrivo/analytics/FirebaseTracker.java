/*
 * Reports analytics events to Firebase Analytics through a delegate that setup swaps between a
 * real event tracker and a NoOpTracker. The choice depends only on the ga_adjustment setting,
 * since isEnabled is always true. Turning tracking off first switches Firebase collection off on
 * the previous real delegate before dropping it, and building a new real delegate switches
 * collection back on. The real tracker maps each call to a Firebase event name and a Bundle, using
 * FirebaseBundles for the shared product, label and referrer parameters.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;

public class FirebaseTracker extends AnalyticsTracker {

    /**
     * Set by setup during the superclass constructor and replaced by later init calls; it has no
     * initializer, so that first assignment survives.
     */
    private AnalyticsTracker delegate;

    FirebaseTracker(Application application) {
        super(application);
    }

    @Override
    protected void setup(Application application, boolean isAdjustmentEnabled) {
        if (isAdjustmentEnabled && isEnabled()) {
            delegate = new FirebaseEventTracker(application);
        } else {
            // On the first setup the delegate is still null, so the instanceof test fails and
            // nothing is disabled.
            if (delegate instanceof FirebaseEventTracker) {
                ((FirebaseEventTracker) delegate).disableCollection();
            }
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
        return true;
    }

    /**
     * Static nested subclass; its constructor turns collection on for the application's
     * FirebaseAnalytics instance.
     */
    private static class FirebaseEventTracker extends AnalyticsTracker {
        private final FirebaseAnalytics firebaseAnalytics;

        FirebaseEventTracker(Application application) {
            super(application);
            firebaseAnalytics = FirebaseAnalytics.getInstance(application);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

        private void logRefund(String sourceName, ProductInfo product, String purchaseState) {
            // Only state "2" is logged, as purchase_refund; states "0" and "1" and null send
            // nothing to Firebase.
            if (!"2".equals(purchaseState)) {
                return;
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, product.currency);
            params.putDouble(FirebaseAnalytics.Param.VALUE, product.price);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, product.transactionId);
            FirebaseBundles.putLabel(params, sourceName);
            FirebaseBundles.putProductParams(params, product);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent("purchase_refund", params);
        }

        @Override
        protected void setup(Application application, boolean isAdjustmentEnabled) {

        }

        @Override
        public void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                                  String sourceName) {
            ProductInfo product = new ProductInfo(purchasedProduct);
            LicenseType.Discount discount = LicenseType.getPrices(purchasedProduct);
            if (purchasedProduct.hasOffer()) {
                discount = purchasedProduct.getOffer().apply(discount);
            }
            product.price = discount.price.amount;
            product.currency = discount.price.currency;
            product.transactionId = purchase.orderId;
            // So trackPurchase reports only refunds; the price and currency worked out above
            // become the refund's value and currency.
            logRefund(sourceName, product, purchase.purchaseState);
        }

        @Override
        public void trackMigration(ProductInfo product) {
            Bundle params = new Bundle();
            // Migrations use the same ecommerce purchase event as product events and are told
            // apart by the fixed label migration.
            FirebaseBundles.putLabel(params, "migration");
            FirebaseBundles.putProductParams(params, product);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
        }

        @Override
        public void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName) {
            // GO_TO_BUY maps to BEGIN_CHECKOUT and every other action to VIEW_ITEM; action must be
            // non-null, since actionLabel switches on it.
            String eventName = CommerceAction.GO_TO_BUY.equals(action) ?
                    FirebaseAnalytics.Event.BEGIN_CHECKOUT : FirebaseAnalytics.Event.VIEW_ITEM;
            Bundle params = new Bundle();
            // access_type carries the action label on both commerce and product-screen events.
            params.putString("access_type", FirebaseBundles.actionLabel((action)));
            FirebaseBundles.putLabel(params, sourceName);
            FirebaseBundles.putProductParams(params, product);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent(eventName, params);
        }

        @Override
        public void trackProductEvent(ProductInfo product, String category) {
            Bundle params = new Bundle();
            FirebaseBundles.putLabel(params, category);
            FirebaseBundles.putProductParams(params, product);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
        }

        /**
         * Screens without a product are not logged to Firebase; only trackScreenWithProduct
         * produces a screen event here.
         */
        @Override
        public void trackScreen(String screenName) {

        }

        @Override
        public void trackScreenWithProduct(String screenName, ProductInfo product, CommerceAction action) {
            Bundle params = new Bundle();
            // Logged as screen_open_without_purchase with the screen name and action label but no
            // label parameter.
            params.putString("screen_name", screenName);
            params.putString("access_type", FirebaseBundles.actionLabel((action)));
            FirebaseBundles.putProductParams(params, product);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent("screen_open_without_purchase", params);
        }

        @Override
        public void trackActionEvent(String action, String label, String referredUri) {
            // Uses the referredUri parameter, not the field, and logs the action under
            // SELECT_CONTENT.
            Bundle params = new Bundle();
            params.putString("action", action);
            FirebaseBundles.putLabel(params, label);
            FirebaseBundles.putReferredUri(params, referredUri);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        void disableCollection() {
            // Called from the outer setup only when tracking is switched off, just before this
            // tracker is replaced.
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            }
        }
    }

    /**
     * Parameter-writing helpers shared by the event methods; label and referrer are written only
     * when non-empty, while the three product fields are always written, even as null.
     */
    private static class FirebaseBundles {
        static String actionLabel(CommerceAction action) {
            final String label;
            // Four actions get fixed names matching their constants; any other constant falls back
            // to toString, and a null action throws NullPointerException at the switch.
            switch (action) {
                case SHOW_DESCRIPTION:
                    label = "SHOW_DESCRIPTION";
                    break;
                case DEMO:
                    label = "DEMO";
                    break;
                case PROMO:
                    label = "PROMO";
                    break;
                case GO_TO_BUY:
                    label = "GO_TO_BUY";
                    break;
                default:
                    label = action.toString();
            }
            return label;
        }

        static void putProductParams(Bundle params, ProductInfo product) {
            params.putString("product_id", product.productId);
            params.putString("product_name", product.productName);
            params.putString("brand_name", product.brandName);
        }

        static void putReferredUri(Bundle params, String referredUri) {
            if (!TextUtils.isEmpty(referredUri)) {
                params.putString("referred_uri", referredUri);
            }
        }

        static void putLabel(Bundle params, String label) {
            if (!TextUtils.isEmpty(label)) {
                params.putString("label", label);
            }
        }
    }

}
