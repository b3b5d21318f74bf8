/*
 * Ignores every tracking call and reports itself disabled. It is the tracker for NO_ANALYTICS and
 * the delegate that AppsFlyerTracker and FirebaseTracker install when tracking is off.
 */
package com.evrivo.analytics;

import android.app.Application;

import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;

class NoOpTracker extends AnalyticsTracker {

    NoOpTracker(Application application) {
        super(application);
    }

    /**
     * Empty, so the setup call made by the AnalyticsTracker constructor has no effect.
     */
    @Override
    protected void setup(Application application, boolean isAdjustmentEnabled) {

    }

    @Override
    public void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                              String sourceName) {

    }

    @Override
    public void trackMigration(ProductInfo product) {

    }

    @Override
    public void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName) {

    }

    @Override
    public void trackProductEvent(ProductInfo product, String category) {

    }

    @Override
    public void trackScreen(String screenName) {

    }

    @Override
    public void trackScreenWithProduct(String screenName, ProductInfo product,
                                       CommerceAction action) {

    }

    @Override
    public void trackActionEvent(String action, String label, String referredUri) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
