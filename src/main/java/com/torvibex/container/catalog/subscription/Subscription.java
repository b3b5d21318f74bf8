package com.torvibex.container.catalog.subscription;

import java.io.Serializable;

import org.json.JSONObject;

/** A subscription a product is sold as (catalogue "subscription": store id and period). */
public class Subscription implements Serializable {
    public final String sku;
    public final String period;

    public Subscription(JSONObject json) {
        sku = json.optString("sku");
        period = json.optString("period");
    }
}
