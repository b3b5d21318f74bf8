/*
 * Turns the SOAP object tree of an entitlement group into plain Java holders. parseEntitlements
 * walks the group's children and hands each entitlement to parseEntitlement. parseEntitlement
 * reads an optional product through parseProduct and optional info through parseInfo. Parsing is
 * lenient: missing or wrongly typed properties leave defaults in place rather than throwing.
 */
package com.torvibex.container.eac.soap;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class EntitlementParser {

    /**
     * Keeps only children that are SoapObjects named entitlement, in reply order. A group with
     * none gives an empty, non-null list.
     */
    public static EntitlementList parseEntitlements(final SoapObject data) {
        final EntitlementList result = new EntitlementList();
        final int count = data.getPropertyCount();
        result.entitlements = new ArrayList<Entitlement>(count);
        for (int i = 0; i < count; i++) {
            Object obj = data.getProperty(i);
            final PropertyInfo prop = new PropertyInfo();
            data.getPropertyInfo(i, prop);
            if (obj instanceof SoapObject && "entitlement".equals(prop.getName())) {
                final Entitlement entitlement = parseEntitlement((SoapObject) obj);
                result.entitlements.add(entitlement);
            }
        }
        return result;
    }


    /**
     * productIds is never null. Ids come from primitive children named id inside productIds,
     * skipping null values and other elements, and an absent productIds gives an empty list.
     * productName defaults to an empty string when missing.
     */
    private static Product parseProduct(final SoapObject data) {
        final Product result = new Product();

        final Object ids = data.getPropertySafely("productIds", null);
        if (ids instanceof SoapObject) {
            final SoapObject obj = (SoapObject) ids;

            final int count = obj.getPropertyCount();
            result.productIds = new ArrayList<String>(count);

            for (int i = 0; i < count; i++) {
                Object val = obj.getProperty(i);
                final PropertyInfo prop = new PropertyInfo();
                obj.getPropertyInfo(i, prop);

                if (val instanceof SoapPrimitive && "id".equals(prop.getName())) {
                    final SoapPrimitive k = (SoapPrimitive) val;
                    Object data1 = k.getValue();
                    if (data1 != null) {
                        final String strVal = data1.toString();
                        result.productIds.add(strVal);
                    }
                }
            }
        } else {
            result.productIds = new ArrayList<String>(0);
        }

        result.productName = "";
        final Object name = data.getPropertySafely("productName", null);
        if (name instanceof SoapPrimitive) {
            Object dd = ((SoapPrimitive) name).getValue();
            if (dd != null) {
                result.productName = dd.toString();
            }
        }

        return result;
    }

    /**
     * A flag is set only when its value reads as true in any letter case or is exactly 1; anything
     * else, including absence, leaves it false. For example, "TRUE" and "1" set it, while "yes"
     * and "0" do not. expiryDateAndTime is kept as raw text and stays null when absent.
     */
    private static EntitlementInfo parseInfo(final SoapObject data) {
        final EntitlementInfo result = new EntitlementInfo();
        final Object active = data.getPropertySafely("active", null);
        if (active instanceof SoapPrimitive) {
            Object dd = ((SoapPrimitive) active).getValue();
            if (dd != null) {
                String strVal = dd.toString();
                if ("true".equalsIgnoreCase(strVal) || "1".equals(strVal)) {
                    result.active = true;
                }
            }
        }

        final Object expired = data.getPropertySafely("expired", null);
        if (expired instanceof SoapPrimitive) {
            Object dd = ((SoapPrimitive) expired).getValue();
            if (dd != null) {
                String strVal = dd.toString();
                if ("true".equalsIgnoreCase(strVal) || "1".equals(strVal)) {
                    result.expired = true;
                }
            }
        }

        final Object expDateAndTime = data.getPropertySafely("expiryDateAndTime", null);
        if (expDateAndTime instanceof SoapPrimitive) {
            Object dd = ((SoapPrimitive) expDateAndTime).getValue();
            if (dd != null) {
                result.expiryDateAndTime = dd.toString();
            }
        }

        return result;
    }


    /**
     * product and info stay null when their elements are missing or are not objects, so readers of
     * an Entitlement must check both.
     */
    private static Entitlement parseEntitlement(final SoapObject data) {
        final Entitlement entitlement = new Entitlement();

        // First get the product data
        final Object prod = data.getPropertySafely("product", null);
        if (prod instanceof SoapObject) {
            final Product product = parseProduct((SoapObject) prod);
            entitlement.product = product;
        }

        final Object info = data.getPropertySafely("info", null);
        if (info instanceof SoapObject) {
            entitlement.info = parseInfo((SoapObject) info);
        }
        return entitlement;
    }

    /**
     * Fields keep the Java defaults of false and null unless parseInfo finds values for them.
     */
    public static class EntitlementInfo {
        public boolean active;
        public boolean expired;
        public String expiryDateAndTime;
    }

    /**
     * parseProduct fills both fields. productName has package access, so code outside this package
     * cannot read it.
     */
    public static class Product {
        public List<String> productIds;
        String productName;
    }

    public static class Entitlement {
        public Product product;
        public EntitlementInfo info;
    }

    /**
     * Built by parseEntitlements, one per entitlementGroup element in the reply.
     */
    public static class EntitlementList {
        public List<Entitlement> entitlements;
    }
}
