package com.torvibex.container.eac.soap;

import java.util.ArrayList;
import java.util.List;

import org.a.a.i;
import org.a.a.j;
import org.a.a.k;

/**
 * Turns an entitlements response into plain objects. Missing or mistyped children leave fields at
 * their defaults instead of failing.
 */
public class EntitlementParser {

    public static EntitlementList parseEntitlements(final j data) {
        final EntitlementList result = new EntitlementList();
        final int count = data.b();
        // Capacity counts every child, but only entitlement children are added, so the list can
        // end up shorter.
        result.entitlements = new ArrayList<Entitlement>(count);
        for (int i = 0; i < count; i++) {
            Object obj = data.b_(i);
            final i prop = new i();
            data.a(i, prop);
            // Children with another type or another name are skipped silently.
            if (obj instanceof j && "entitlement".equals(prop.b())) {
                final Entitlement entitlement = parseEntitlement((j) obj);
                result.entitlements.add(entitlement);
            }
        }
        return result;
    }


    private static Product parseProduct(final j data) {
        final Product result = new Product();

        // Without a productIds node the list is empty, never null.
        final Object ids = data.b("productIds", null);
        if (ids instanceof j) {
            final j obj = (j) ids;

            final int count = obj.b();
            result.productIds = new ArrayList<String>(count);

            for (int i = 0; i < count; i++) {
                Object val = obj.b_(i);
                final i prop = new i();
                obj.a(i, prop);

                // Only id children with non-null values are kept. Duplicate ids are kept as
                // repeated entries.
                if (val instanceof k && "id".equals(prop.b())) {
                    final k k = (k) val;
                    Object data1 = k.d();
                    if (data1 != null) {
                        final String strVal = data1.toString();
                        result.productIds.add(strVal);
                    }
                }
            }
        } else {
            result.productIds = new ArrayList<String>(0);
        }

        // Starts as an empty string, so productName is never null even when the node is missing.
        result.productName = "";
        final Object name = data.b("productName", null);
        if (name instanceof k) {
            Object dd = ((k) name).d();
            if (dd != null) {
                result.productName = dd.toString();
            }
        }

        return result;
    }

    private static EntitlementInfo parseInfo(final j data) {
        final EntitlementInfo result = new EntitlementInfo();
        final Object active = data.b("active", null);
        if (active instanceof k) {
            Object dd = ((k) active).d();
            if (dd != null) {
                String strVal = dd.toString();
                // Accepts "true" in any letter case, or "1". Any other value, or no value, leaves
                // the flag false.
                if ("true".equalsIgnoreCase(strVal) || "1".equals(strVal)) {
                    result.active = true;
                }
            }
        }

        final Object expired = data.b("expired", null);
        if (expired instanceof k) {
            Object dd = ((k) expired).d();
            if (dd != null) {
                String strVal = dd.toString();
                if ("true".equalsIgnoreCase(strVal) || "1".equals(strVal)) {
                    result.expired = true;
                }
            }
        }

        final Object expDateAndTime = data.b("expiryDateAndTime", null);
        if (expDateAndTime instanceof k) {
            Object dd = ((k) expDateAndTime).d();
            if (dd != null) {
                // Kept as the raw string without parsing. Stays null when absent.
                result.expiryDateAndTime = dd.toString();
            }
        }

        return result;
    }


    private static Entitlement parseEntitlement(final j data) {
        final Entitlement entitlement = new Entitlement();

        // First get the product data
        final Object prod = data.b("product", null);
        // product stays null when its node is missing, and info likewise below, so callers must
        // check both.
        if (prod instanceof j) {
            final Product product = parseProduct((j) prod);
            entitlement.product = product;
        }

        final Object info = data.b("info", null);
        if (info instanceof j) {
            entitlement.info = parseInfo((j) info);
        }
        return entitlement;
    }

    public static class EntitlementInfo {
        public boolean active;
        public boolean expired;
        public String expiryDateAndTime;
    }

    public static class Product {
        public List<String> productIds;
        String productName;
    }

    public static class Entitlement {
        public Product product;
        public EntitlementInfo info;
    }

    public static class EntitlementList {
        public List<Entitlement> entitlements;
    }
}
