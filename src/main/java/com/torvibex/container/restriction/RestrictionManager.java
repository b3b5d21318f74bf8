/*
 * Answers restriction queries about the catalogue from AppSettings, using a primary and a
 * secondary list of ProductRestriction. A product counts as restricted when an active rule in
 * either list contains it, unless the app license covers it. Only the secondary rules drive the
 * unmet checks. These take the catalogue products that have a known license type and no expiry,
 * count them per rule, and report each rule whose count is in range while its own product is not
 * purchased.
 */
package com.torvibex.container.restriction;

import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;

import java.util.ArrayList;
import java.util.Collection;

public class RestrictionManager {
    private final ArrayList<ProductRestriction> primaryRules;
    private final ArrayList<ProductRestriction> secondaryRules;

    public RestrictionManager(ArrayList<ProductRestriction> primaryRules,
                              ArrayList<ProductRestriction> secondaryRules)
    {
        this.primaryRules = primaryRules;
        this.secondaryRules = secondaryRules;
    }

    private ArrayList<Product2> purchasableIds(Collection<Product2> ids) {
        // Keeps input order and keeps only products whose license type is not UNKNOWN and whose
        // expiry is null.
        ArrayList<Product2> purchasableIds = new ArrayList<>();
        for (Product2 id : ids) {
			final LicenseType type = LicenseType.typeOf(id);
			if (type != LicenseType.UNKNOWN && type.getExpiry(id) == null)
			{
				purchasableIds.add(id);
			}
        }
        return purchasableIds;
    }

    private boolean appliesTo(Product2 id, ArrayList<ProductRestriction> rules) {
        // Returns on the first rule that both contains the product and is active; an empty list
        // gives false.
        for (ProductRestriction rule : rules) {
            if (rule.containsProduct(id) && rule.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUnmetRule() {
        ArrayList<Product2> purchasableIds = purchasableIds(AppSettings.getInstance().getProducts());
        for (ProductRestriction rule : secondaryRules) {
            // Uses the same test as getUnmetProducts but stops at the first matching rule instead
            // of collecting them.
            if (rule.isWithinLimit(purchasableIds) && !rule.isActive()) return true;
        }
        return false;
    }

    public boolean isRestricted(Product2 id) {
        // A null product gives false. The app-license check runs before any rule scan, so a
        // covered product is never restricted.
        return id != null && !id.isCoveredByAppLicense() &&
               (appliesTo(id, primaryRules) || appliesTo(id, secondaryRules));
    }

    public ArrayList<Product2> getUnmetProducts() {
        ArrayList<Product2> unmetProducts = new ArrayList<>();
        ArrayList<Product2> purchasableIds = purchasableIds(AppSettings.getInstance().getProducts());
        for (ProductRestriction rule : secondaryRules) {
            if (rule.isWithinLimit(purchasableIds) && !rule.isActive()) {
                // Adds the rule's owning product, not a member of its set; an owner of several
                // matching rules is added once per rule.
                unmetProducts.add(rule.product);
            }
        }
        return unmetProducts;
    }

    /** The catalogue's products no active rule restricts. */
    public ArrayList<Product2> getAvailableProducts() {
        ArrayList<Product2> available = new ArrayList<>();
        for (Product2 product : AppSettings.getInstance().getProducts()) {
            // Each catalogue product goes through isRestricted, so null, app-licensed and
            // unrestricted products all end up in the list.
            if (!isRestricted(product)) available.add(product);
        }
        return available;
    }

    public ArrayList<ProductRestriction> rulesFor(Product2 id) {
        // Primary rules come first, then secondary; a rule placed in both lists is checked and
        // returned twice.
        ArrayList<ProductRestriction> allRules = new ArrayList<>(primaryRules);
        allRules.addAll(secondaryRules);
        ArrayList<ProductRestriction> result = new ArrayList<>();
        for (ProductRestriction rule : allRules) {
            if (rule.containsProduct(id) && rule.isActive()) result.add(rule);
        }
        return result;
    }

    public ProductRestriction findRule(Product2 id) {
        ArrayList<ProductRestriction> allRules = new ArrayList<>(primaryRules);
        allRules.addAll(secondaryRules);
        for (ProductRestriction rule : allRules) {
            // Matches on the owning product rather than on set membership and ignores whether the
            // rule is active; the first match in primary-then-secondary order wins, and null is
            // returned when none matches.
            if (rule.product.equals(id)) return rule;
        }
        return null;
    }
}
