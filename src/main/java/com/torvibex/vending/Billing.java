package com.torvibex.vending;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Client of the app store's in-app billing service: prices of SKUs, the purchases the store
 * holds, consuming them, and the purchase screen. The purchase result reaches the caller's
 * onActivityResult with the extras BILLING_RESULT (BillingResult) and, when paid,
 * INAPP_PURCHASE_DATA (PurchaseInfo).
 */
public class Billing {

    /** The store's response codes, in the order of their values. */
    public enum BillingResult {
        OK, USER_CANCELED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR, ERROR,
        ALREADY_OWNED, NOT_OWNED;

        static BillingResult fromCode(int code) {
            return code >= 0 && code < values().length ? values()[code] : ERROR;
        }
    }

    public static class SkuDetails {
        public final String sku;
        public final String displayPrice;
        public final String currency;
        public final double priceAmount;

        SkuDetails(JSONObject json) throws JSONException {
            sku = json.getString("productId");
            displayPrice = json.getString("price");
            currency = json.optString("price_currency_code");
            priceAmount = json.optLong("price_amount_micros") / 1000000.0;
        }
    }

    public static class PurchaseInfo implements Serializable {
        public final String orderId;
        public final String packageName;
        public final String productId;
        public final String purchaseTime;
        public final String purchaseState;
        public final String developerPayload;
        public final String purchaseToken;

        public PurchaseInfo(String orderId, String packageName, String productId, String purchaseTime,
                            String purchaseState, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }

        static PurchaseInfo parse(String data) throws JSONException {
            final JSONObject json = new JSONObject(data);
            return new PurchaseInfo(json.optString("orderId"), json.optString("packageName"), json.getString("productId"),
                    json.optString("purchaseTime"), json.getString("purchaseState"), json.optString("developerPayload"),
                    json.getString("purchaseToken"));
        }
    }

    /** Prices of the queried SKUs; error is null when the store answered. */
    public static class Result {
        public final String error;
        public final ArrayList<SkuDetails> owned;

        Result(String error, ArrayList<SkuDetails> owned) {
            this.error = error;
            this.owned = owned;
        }
    }

    /** The purchases the store holds; error is null when the store answered. */
    public static class InAppResult {
        public final String error;
        public final ArrayList<PurchaseInfo> purchases;

        InAppResult(String error, ArrayList<PurchaseInfo> purchases) {
            this.error = error;
            this.purchases = purchases;
        }
    }

    /** The purchase screen: asks the store for the SKU in the extra "skus" and returns its answer. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final ArrayList<String> skus = getIntent().getStringArrayListExtra("skus");
            final Bundle answer = InAppBillingService.buy(getPackageName(), skus.get(0), "");
            final BillingResult code = BillingResult.fromCode(answer.getInt("RESPONSE_CODE"));
            final Intent data = new Intent().putExtra("BILLING_RESULT", code);
            int result = RESULT_CANCELED;
            if (code == BillingResult.OK) {
                try {
                    data.putExtra("INAPP_PURCHASE_DATA", PurchaseInfo.parse(answer.getString("INAPP_PURCHASE_DATA")));
                    result = RESULT_OK;
                } catch (JSONException e) {
                    data.putExtra("BILLING_RESULT", BillingResult.ERROR);
                }
            }
            setResult(result, data);
            finish();
        }
    }

    private final ContextWrapper context;

    public Billing(ContextWrapper context) {
        this.context = context;
    }

    /** Opens the store's purchase screen for the first SKU; the answer comes to requestCode. */
    public static void startPurchase(Activity activity, int requestCode, ArrayList<String> skus) {
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class).putStringArrayListExtra("skus", skus),
                requestCode);
    }

    /** Prices of the SKUs the store lists. */
    public Result queryOwned(ArrayList<String> skus) {
        final Bundle answer = InAppBillingService.getSkuDetails(context.getPackageName(), skus);
        final ArrayList<SkuDetails> list = new ArrayList<SkuDetails>();
        final int code = answer.getInt("RESPONSE_CODE");
        if (code != InAppBillingService.RESULT_OK) {
            return new Result(BillingResult.fromCode(code).name(), list);
        }
        try {
            for (String json : answer.getStringArrayList("DETAILS_LIST")) {
                list.add(new SkuDetails(new JSONObject(json)));
            }
        } catch (JSONException e) {
            return new Result(e.getMessage(), new ArrayList<SkuDetails>());
        }
        return new Result(null, list);
    }

    /** All purchases the store holds. */
    public InAppResult queryInAppPurchases() {
        return queryInAppPurchases(null);
    }

    /** The purchases the store holds of the given SKUs (all when null). */
    public InAppResult queryInAppPurchases(ArrayList<String> skus) {
        final Bundle answer = InAppBillingService.getPurchases(context.getPackageName());
        final ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
        final int code = answer.getInt("RESPONSE_CODE");
        if (code != InAppBillingService.RESULT_OK) {
            return new InAppResult(BillingResult.fromCode(code).name(), purchases);
        }
        try {
            for (String data : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                final PurchaseInfo purchase = PurchaseInfo.parse(data);
                if (skus == null || skus.contains(purchase.productId)) {
                    purchases.add(purchase);
                }
            }
        } catch (JSONException e) {
            return new InAppResult(e.getMessage(), new ArrayList<PurchaseInfo>());
        }
        return new InAppResult(null, purchases);
    }

    /** Gives the store's purchases of the SKUs back to it; returns the SKUs consumed. */
    public ArrayList<String> consume(ArrayList<String> skus) {
        final ArrayList<String> consumed = new ArrayList<String>();
        final InAppResult owned = queryInAppPurchases(skus);
        for (PurchaseInfo purchase : owned.purchases) {
            if (InAppBillingService.consumePurchase(context.getPackageName(), purchase.purchaseToken)
                    == InAppBillingService.RESULT_OK) {
                consumed.add(purchase.productId);
            }
        }
        return consumed;
    }
}
