/*
 * Sends analytics hits to Google Analytics through one Tracker built from the app_tracker XML
 * resource. setup creates that tracker only when the ga_adjustment setting is on and the resource
 * exists, and leaves it null otherwise; every hit path checks for null and then does nothing.
 * Purchases, migrations, product events and commerce actions become event hits carrying an
 * ecommerce Product and, where a state or action applies, a ProductAction. Screens become
 * screen-view hits. The stored referrer, when present, is attached as campaign parameters.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;

public class GoogleAnalyticsTracker extends AnalyticsTracker {

    /**
     * Null while tracking is off or the app_tracker resource is missing; each setup call replaces
     * it.
     */
    private Tracker tracker;

    GoogleAnalyticsTracker(Application application) {
        super(application);
    }

    /**
     * Takes the tracker as a parameter and re-checks it for null, so a purchase is dropped without
     * error when tracking is off.
     */
    private void sendPurchase(Tracker tracker, ProductInfo product,
                              String purchaseState, String sourceName) {
        if (tracker != null) {
            Product pr = new Product()
                    .setId(product.productId)
                    .setName(product.productName)
                    .setCategory("IAP")
                    .setBrand(product.brandName)
                    .setQuantity(1);
            if (product.price > 0.1) { // price only for non-trivial amounts
                pr.setPrice(product.price);
            }
            HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder()
                    .addProduct(pr);
            if (!TextUtils.isEmpty(sourceName)) {
                hit.setLabel(sourceName);
            }
            // Maps the state through actionName, so "2" becomes refund; an unrecognised state
            // gives null and the hit goes out with the product but no product action.
            String paction = actionName(purchaseState);
            if (!TextUtils.isEmpty(paction)) {
                ProductAction productAction = new ProductAction(paction)
                        .setTransactionId(product.transactionId);
                hit.setProductAction(productAction);
            }
            if (!TextUtils.isEmpty(referredUri)) {
                hit.setCampaignParamsFromUrl(referredUri);
            }
            // The currency is set on the tracker, not the hit, so it also applies to later hits
            // from this tracker until it is changed.
            if (!TextUtils.isEmpty(product.currency)) {
                tracker.set("&cu", product.currency); // currency code of the hit
            }
            tracker.send(hit.build());
        }
    }

    private synchronized void recordPurchase(ProductInfo product,
                                             String purchaseState,
                                             String sourceName) {
        sendPurchase(tracker, product, purchaseState, sourceName);
        // Logged even when the tracker is null, so this line does not prove a hit was sent.
        Log.d("GA", "purchase " + product.productId
                + " for " + product.price + " " + product.currency);
    }

    @Override
    public void setup(Application application, boolean isAdjustmentEnabled) {
        // Unlike the AppsFlyer and Firebase trackers, setup does not consult isEnabled; a missing
        // resource makes newTracker return null instead.
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(application);
        if (isAdjustmentEnabled) {
            tracker = GaTrackerConfig.APP.newTracker(application, googleAnalytics);
        } else {
            tracker = null;
        }
        if (tracker != null) {
            // Automatic activity reports are turned on only once a tracker exists.
            googleAnalytics.enableAutoActivityReports(application);
            Log.i("shdd", "ga");
        }
    }

    @Override
    public void trackPurchase(Product2 purchasedProduct, Billing.PurchaseInfo purchase,
                              String sourceName) {
        ProductInfo product = new ProductInfo(purchasedProduct);
        // The price comes from the license prices, replaced by the offer's result when an offer
        // exists; the order ID becomes the transaction ID.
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
    public synchronized void trackMigration(ProductInfo product) {
        if (tracker != null) {
            Product pr = new Product()
                    .setId(product.productId)
                    .setName(product.productName)
                    .setCategory("Migration")
                    .setBrand(product.brandName)
                    .setQuantity(1);
            HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder()
                    .addProduct(pr);
            if (!TextUtils.isEmpty(referredUri)) {
                hit.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(hit.build());
        }
    }

    @Override
    public synchronized void trackCommerceEvent(ProductInfo product, CommerceAction action, String sourceName) {
        if (tracker != null) {
            // Category Commerce, action from action.toString(), and a label that falls back to the
            // product ID plus the name stripped of HTML, e.g. "p1, Pro" for p1 and <b>Pro</b>; the
            // product action and checkout step come from the action's own fields.
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory("Commerce")
                    .setAction(action.toString())
                    .setLabel(sourceName != null ? sourceName :
                            String.format("%s, %s",
                                    product.productId,
                                    Html.fromHtml(product.productName).toString()))
                    .setProductAction(new ProductAction(action.productAction)
                            .setCheckoutStep(action.checkoutStep))
                    .addProduct(new Product()
                            .setId(product.productId)
                            .setName(product.productName)
                            .setBrand(product.brandName)
                            .setQuantity(1));
            if (!TextUtils.isEmpty(referredUri)) {
                event.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(event.build());
        }
    }

    @Override
    public synchronized void trackProductEvent(ProductInfo product, String category) {
        if (tracker != null) {
            // The caller's category goes on the product, such as Serial Code or an account label,
            // together with the coupon code.
            Product pr = new Product()
                    .setId(product.productId)
                    .setName(product.productName)
                    .setCategory(category)
                    .setBrand(product.brandName)
                    .setCouponCode(product.couponCode)
                    .setQuantity(1);
            HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder()
                    .addProduct(pr);
            if (!TextUtils.isEmpty(referredUri)) {
                hit.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(hit.build());
        }
    }

    @Override
    public synchronized void trackScreen(String screenName) {
        if (tracker != null) {
            // The screen name is set on the tracker, so it persists for later hits until changed.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public synchronized void trackScreenWithProduct(String screenName,
                                                    ProductInfo product,
                                                    CommerceAction action) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            // Sends a screen view with the product and the action's product action but no checkout
            // step, unlike trackCommerceEvent.
            HitBuilders.ScreenViewBuilder screenView = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(new ProductAction(action.productAction))
                    .addProduct(
                            new Product()
                                    .setId(product.productId)
                                    .setName(product.productName)
                                    .setBrand(product.brandName)
                                    .setQuantity(1));
            if (!TextUtils.isEmpty(referredUri)) {
                screenView.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(screenView.build());
        }
    }

    @Override
    public synchronized void trackActionEvent(String action, String label, String referredUri) {
        if (tracker != null) {
            // Uses the referredUri parameter, not the stored field; the label is left off when
            // empty.
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(action);
            if (!TextUtils.isEmpty(label)) {
                event.setLabel(label);
            }
            if (!TextUtils.isEmpty(referredUri)) {
                event.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(event.build());
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports whether the app_tracker XML resource exists; getIdentifier returns 0 when it
        // does not.
        return GaTrackerConfig.APP.findResourceId(LaunchApplication.getInstance()) > 0;
    }

    /**
     * Names the XML tracker configuration, which is looked up by resource name at runtime.
     */
    enum GaTrackerConfig {
        APP("app_tracker");

        private final String resourceName;

        GaTrackerConfig(String name) {
            resourceName = name;
        }

        private int findResourceId(Application application) {
            return application.getResources().getIdentifier(resourceName,
                    "xml",
                    application.getPackageName());
        }

        private Tracker newTracker(Application application, com.google.android.gms.analytics.GoogleAnalytics analytics) {
            int resourceId = findResourceId(application);
            // A zero ID means the resource was not found, so no tracker is created.
            return resourceId > 0 ? analytics.newTracker(resourceId) : null;
        }
    }

}
