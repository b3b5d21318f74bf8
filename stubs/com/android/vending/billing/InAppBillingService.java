// Stands in for the app store's in-app billing service (Google Play's IInAppBillingService, v3 answers): nothing is paid unless a test approves a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** SKU details (v3 JSON) of the SKUs the store lists with a price. */
    private static final Map<String, String> details = new HashMap<>();
    /** SKUs whose next purchase a test approved. */
    private static final Set<String> approved = new HashSet<>();
    /** Purchase data (v3 JSON) of the owned SKUs. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static int orders;

    private InAppBillingService() {
    }

    /** Test hook, called by no app code: the next purchase of sku is paid. */
    public static synchronized void approvePurchase(String sku) {
        approved.add(sku);
    }

    /** Test hook, called by no app code: the store lists sku at this price. */
    public static synchronized void setPrice(String sku, String displayPrice, long amountMicros, String currency) {
        try {
            details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", displayPrice)
                    .put("price_amount_micros", amountMicros).put("price_currency_code", currency).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test hook, called by no app code: the store forgets prices, approvals and purchases. */
    public static synchronized void reset() {
        details.clear();
        approved.clear();
        owned.clear();
    }

    /** RESPONSE_CODE and DETAILS_LIST: the details of the listed SKUs the store has a price for. */
    public static synchronized Bundle getSkuDetails(String packageName, List<String> skus) {
        final ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) {
            if (details.containsKey(sku)) {
                list.add(details.get(sku));
            }
        }
        final Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    /** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA_LIST of the owned SKUs. */
    public static synchronized Bundle getPurchases(String packageName) {
        final Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return answer;
    }

    /**
     * The user's answer on the store's buy screen: a purchase a test approved is paid (RESULT_OK
     * with INAPP_PURCHASE_DATA); any other one the user leaves unpaid (RESULT_USER_CANCELED).
     */
    public static synchronized Bundle buy(String packageName, String sku, String developerPayload) {
        if (!approved.remove(sku)) {
            return answer(RESULT_USER_CANCELED);
        }
        final String data;
        try {
            orders++;
            data = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token-" + sku + "-" + orders).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, data);
        final Bundle answer = answer(RESULT_OK);
        answer.putString("INAPP_PURCHASE_DATA", data);
        return answer;
    }

    /** Gives an owned purchase back to the store. */
    public static synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle answer(int code) {
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
