/*
 * Carries the product fields that trackers report: ID and name copied from a Product2 and the
 * app-wide brand name, fixed at construction, plus price, currency, transaction and coupon fields
 * that callers fill in afterwards.
 */
package com.evrivo.analytics;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;

public class ProductInfo {

    public final String productId;
    public final String brandName;
    public final String productName;

    public String couponCode;
    public String transactionId;
    public String currency;
    public double price;

    public ProductInfo(Product2 product) {
        productId = product.id;
        brandName = AppSettings.getInstance().getBrandName();
        productName = product.name;
    }
}
