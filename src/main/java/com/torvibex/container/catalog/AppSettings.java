/*
 * Builds the catalogue and the app settings from one JSON object and shares them through a single
 * instance that is created on first use. load reads the copy stored in the app files and falls
 * back to the copy in the assets. update parses a new catalogue, writes it to that file and only
 * then replaces the instance. The constructor indexes the "products" array by id and splits it
 * into base, catalog and extra groups. Most getters read keys straight from the JSON, and the
 * static helpers combine products with licence and download state from other managers.
 */
package com.torvibex.container.catalog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.LicenseType;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.ProductUtils;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.layout.FileUtils;
import com.torvibex.container.layout.StreamUtils;
import com.torvibex.container.restriction.ProductRestriction;
import com.torvibex.container.restriction.RestrictionManager;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.BrandSpecs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue and the app settings, built from the catalogue JSON: the copy the catalogue server
 * last sent (file "catalog.json" in the app files) or else the one shipped in the assets.
 */
public class AppSettings {
    public static final String FILE_NAME = "catalog.json";
    /** Key in the "c" preferences that points the server URL elsewhere (a local stand-in). */
    public static final String PREF_SERVER_URL = "server_url";

    /**
     * getProductsFor keeps catalogue order for BY_ORDER. ON_THE_TOP moves owned products to the
     * front; any other value moves them to the end.
     */
    public enum ListPlacement {ON_THE_TOP, AT_THE_BOTTOM, BY_ORDER}

    private static AppSettings instance;

    /**
     * The whole parsed catalogue; getters read it on every call, so new values arrive only with a
     * new instance built by update.
     */
    private final JSONObject json;
    /**
     * Keyed by id in insertion order, so getAllProducts and getProducts keep catalogue order. A
     * later entry with the same id replaces the earlier value but keeps its first position, while
     * the group lists below still receive both objects.
     */
    private final Map<String, Product2> products = new LinkedHashMap<>();
    private final List<Product2> baseProducts = new ArrayList<>();
    private final List<Product2> catalogProducts = new ArrayList<>();
    private final List<Product2> extraProducts = new ArrayList<>();
    /**
     * Built on the first getRestrictions call and reused for the life of this instance.
     */
    private RestrictionManager restrictions;

    public AppSettings(JSONObject json) {
        this.json = json;
        final JSONArray list = json.optJSONArray("products");
        // The null check in the loop guard makes a catalogue without "products" give empty lists
        // and an empty map.
        for (int i = 0; list != null && i < list.length(); i++) {
            final Product2 product = new Product2(list.optJSONObject(i));
            products.put(product.id, product);
            // A missing group or any value other than "base" or "extra" puts the product in
            // catalogProducts.
            final String group = list.optJSONObject(i).optString("group", "catalog");
            ("base".equals(group) ? baseProducts : "extra".equals(group) ? extraProducts : catalogProducts).add(product);
        }
    }

    /**
     * Synchronized so that concurrent first calls build one instance. If load throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(load(LaunchApplication.getInstance()));
        }
        return instance;
    }

    public static AppSettings current() {
        return getInstance();
    }

    /** Takes a catalogue the server sent: stores it and builds the settings anew from it. */
    public static synchronized void update(Context context, String catalogJson) throws JSONException, IOException {
        // Parsing happens before anything is written, so malformed JSON throws JSONException and
        // leaves both the stored file and the current instance as they were.
        final AppSettings settings = new AppSettings(new JSONObject(catalogJson));
        if (!FileUtils.writeTextToFile(catalogJson, new File(context.getFilesDir(), FILE_NAME).getPath())) {
            // A failed write also leaves the current instance in place, so the running settings
            // and the stored file still match.
            throw new IOException("Cannot store the catalogue");
        }
        // The swap comes before LicenseType.reload and clearLanguages, so any getInstance call
        // they make already sees the new catalogue.
        instance = settings;
        LicenseType.reload();
        LanguageSelector.getInstance().clearLanguages();
    }

    /**
     * The stored copy wins when it exists. If reading or parsing it fails, it is deleted so later
     * loads skip it, and the asset copy is used instead.
     */
    private static JSONObject load(Context context) {
        final File updated = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (updated.isFile()) {
                return new JSONObject(FileUtils.readTextFile(updated));
            }
        } catch (Exception e) {
            updated.delete();
        }
        try {
            // Any failure to read or parse the asset copy becomes an IllegalStateException that
            // carries the cause, because no catalogue is left to fall back on.
            return new JSONObject(StreamUtils.readString(true, context.getAssets().open(FILE_NAME)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("No catalogue settings in the assets", e);
        }
    }

    /**
     * A null array gives an empty list. Each element is read with optString, so values that are
     * not strings, such as numbers, come back as their text.
     */
    static List<String> toList(JSONArray array) {
        final List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    // --- products

    /** Every entry of the catalogue, headers included, in catalogue order. */
    public ArrayList<Product2> getAllProducts() {
        // A fresh copy on each call, so callers may change it without touching the map.
        return new ArrayList<>(products.values());
    }

    /** The products (no header rows), in catalogue order. */
    public LinkedList<Product2> getProducts() {
        final LinkedList<Product2> list = new LinkedList<>();
        for (Product2 product : products.values()) {
            if (!product.isHeader()) {
                list.add(product);
            }
        }
        return list;
    }

    /**
     * Returns the internal list, not a copy, as do getCatalogProducts and getExtraProducts. A
     * caller's changes are seen by every later call on this instance.
     */
    public List<Product2> getBaseProducts() {
        return baseProducts;
    }

    public List<Product2> getCatalogProducts() {
        return catalogProducts;
    }

    public List<Product2> getExtraProducts() {
        return extraProducts;
    }

    /** The catalogue for a filter: owned products placed as the brand wants them. */
    public List<Product2> getProductsFor(CatalogFilter.CatalogFilterType filter) {
        final List<Product2> all = getAllProducts();
        // Example: for entries [H header, A owned, B not owned, C owned], ON_THE_TOP gives [A, C,
        // H, B] and AT_THE_BOTTOM gives [H, B, A, C]. Headers always count among the others, and a
        // null placement acts like AT_THE_BOTTOM.
        final ListPlacement placement = BrandSpecs.getInstance().getSortPlacement(filter);
        if (placement == ListPlacement.BY_ORDER) {
            return all;
        }
        final List<Product2> owned = new ArrayList<>();
        final List<Product2> others = new ArrayList<>();
        for (Product2 product : all) {
            (!product.isHeader() && product.isOwned() ? owned : others).add(product);
        }
        final List<Product2> result = new ArrayList<>(placement == ListPlacement.ON_THE_TOP ? owned : others);
        result.addAll(placement == ListPlacement.ON_THE_TOP ? others : owned);
        return result;
    }

    public Product2 findProduct(String id) {
        return id == null ? null : products.get(id);
    }

    /** The product whose standalone app has the package name, or null. */
    public Product2 findProductByPackage(String packageName) {
        // Scans in catalogue order and returns the first product mapped to the package. A null
        // package name never matches.
        for (Product2 product : products.values()) {
            if (packageName != null && packageName.equals(getPackageName(product))) {
                return product;
            }
        }
        return null;
    }

    /** Package name of the standalone app of the product, or null. */
    public String getPackageName(Product2 product) {
        // "packages" maps product ids to package names. A missing object, product or mapping gives
        // null, because optString's fallback here is null.
        final JSONObject packages = json.optJSONObject("packages");
        return packages == null || product == null ? null : packages.optString(product.id, null);
    }

    public String getProductTitle(String id) {
        final Product2 product = findProduct(id);
        return product == null ? null : product.getTitle(" ");
    }

    public String getDefaultProductId() {
        // A "default_product_id" key wins even when its value is empty. Without the key, the first
        // base product is used, or null when there are none.
        return json.optString("default_product_id", baseProducts.isEmpty() ? null : baseProducts.get(0).id);
    }

    /** Enabled and compatible with this app. */
    public static boolean isEnabledProduct(Product2 product) {
        return product.isEnabled() && ProductUtils.isCompatible(product);
    }

    /** Licensed products whose licence is one of types (any licence when none is given). */
    public static LinkedList<Product2> getProductsOfTypes(LicenseType... types) {
        final LinkedList<Product2> list = new LinkedList<>();
        for (Product2 product : getInstance().getProducts()) {
            final LicenseType type = LicenseType.typeOf(product);
            // With no types, every licensed product is returned. A product whose type is UNKNOWN
            // is never returned, even when UNKNOWN is passed.
            if (type != LicenseType.UNKNOWN && (types.length == 0 || java.util.Arrays.asList(types).contains(type))) {
                list.add(product);
            }
        }
        return list;
    }

    public static LinkedList<Product2> getProducts(LicenseType... types) {
        return getProductsOfTypes(types);
    }

    /** Products the user has: licensed, or with a component on the device. */
    public static LinkedList<Product2> getMyProducts() {
        final LinkedList<Product2> list = new LinkedList<>();
        for (Product2 product : getInstance().getProducts()) {
            // isOwned also counts products whose components are downloaded or in the assets, so an
            // unlicensed product with files on the device is included.
            if (isEnabledProduct(product) && product.isOwned()) {
                list.add(product);
            }
        }
        return list;
    }

    public static boolean hasOwnedProducts() {
        return !getMyProducts().isEmpty();
    }

    /** Any product has files to manage. */
    public static boolean isManageAvailable() {
        // Stops at the first product with files; header rows are not checked.
        for (Product2 product : getInstance().getProducts()) {
            if (product.isManageable()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCatalogHidden() {
        return getInstance().json.optBoolean("catalog_hidden");
    }

    /** Every product of the catalogue is free. */
    public static boolean isFreeMode() {
        // Header rows are excluded. An empty product list gives false, so a catalogue without
        // products is not free mode.
        final List<Product2> list = getInstance().getProducts();
        for (Product2 product : list) {
            if (!product.isFree()) {
                return false;
            }
        }
        return !list.isEmpty();
    }

    public static boolean isStandaloneBuild() {
        return getInstance().isStandalone();
    }

    /** Demo bases on the device of products that are licensed now, so the full base replaces them. */
    public static HashSet<Pair<Product2, CatalogItem>> getUselessBases() {
        final HashSet<Pair<Product2, CatalogItem>> set = new HashSet<>();
        for (Product2 product : getInstance().getProducts()) {
            // Only licensed products are checked, and only their demo items in the DOWNLOADED
            // state count, so demo bases shipped in the assets are never listed. Pair compares
            // both members, so the set keeps one entry per product and item.
            if (product.isPurchased()) {
                for (CatalogItem item : product.getItems(true)) {
                    if (DownloadManager.getInstance().getDownloadState(product, item) == DownloadManager.DownloadState.DOWNLOADED) {
                        set.add(new Pair<>(product, item));
                    }
                }
            }
        }
        return set;
    }

    /** The user holds serial-code licences. */
    public static boolean getUserStatus() {
        return !LicenseType.getSerialItems().isEmpty();
    }

    /** The user has an account licence. */
    public static boolean getUserSegment() {
        return AccountManager.getInstance().isAvailable(LaunchApplication.getInstance());
    }

    /** A product was bought (not merely free). */
    public boolean hasBought() {
        for (Product2 product : getProducts()) {
            // A free product does not count as bought, even when a licence is held for it.
            if (!product.isFree() && product.isPurchased()) {
                return true;
            }
        }
        return false;
    }

    // --- licences and restrictions

    public RestrictionManager getRestrictions() {
        // A missing "restrictions" object or a missing "primary" or "secondary" array gives an
        // empty rule list for that tier.
        if (restrictions == null) {
            final JSONObject rules = json.optJSONObject("restrictions");
            restrictions = new RestrictionManager(
                    readRules(rules == null ? null : rules.optJSONArray("primary")),
                    readRules(rules == null ? null : rules.optJSONArray("secondary")));
        }
        return restrictions;
    }

    private ArrayList<ProductRestriction> readRules(JSONArray array) {
        final ArrayList<ProductRestriction> rules = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject rule = array.optJSONObject(i);
            final Set<Product2> members = new HashSet<>();
            // Ids that match no product are dropped from the members. The rule's own product is
            // null when "product" names no known product.
            for (String id : toList(rule.optJSONArray("products"))) {
                if (findProduct(id) != null) {
                    members.add(findProduct(id));
                }
            }
            // "min" defaults to 0. A "max" key selects the two-bound range. Example:
            // {"product":"p","products":["a","x"],"min":1,"max":2}, with only a known, gives
            // members {a} and CountRange(1, 2).
            final int min = rule.optInt("min");
            rules.add(new ProductRestriction(findProduct(rule.optString("product")), members,
                    rule.has("max") ? new ProductRestriction.CountRange(min, rule.optInt("max"))
                            : new ProductRestriction.CountRange(min)));
        }
        return rules;
    }

    /** The full pack (catalogue "full_pack") unlocks the products it lists, or all, once licensed. */
    public FullPack getFullPack() {
        // A new object on each call. Without "full_pack", the product is null and the pack
        // includes nothing.
        final JSONObject pack = json.optJSONObject("full_pack");
        return new FullPack(pack == null ? null : findProduct(pack.optString("product")),
                pack == null ? Collections.<String>emptyList() : toList(pack.optJSONArray("products")));
    }

    public static class FullPack {
        private final Product2 product;
        private final List<String> ids;

        FullPack(Product2 product, List<String> ids) {
            this.product = product;
            this.ids = ids;
        }

        public boolean includes(Product2 p) {
            // Example: a licensed pack product P with no "products" list includes every product
            // except P. With ["a"] it includes only a. While P is unlicensed it includes nothing.
            return product != null && !product.equals(p) && (ids.isEmpty() || ids.contains(p.id))
                    && LicenseType.typeOf(product) != LicenseType.UNKNOWN;
        }
    }

    /** The app's own licence (catalogue "app_product"): locked until that product is licensed. */
    public AppLicense getAppLicense() {
        // A missing "app_product" gives a null id, findProduct returns null, and the licence
        // counts as locked.
        return new AppLicense(findProduct(json.optString("app_product", null)));
    }

    public static class AppLicense {
        private final Product2 product;

        AppLicense(Product2 product) {
            this.product = product;
        }

        public boolean isLocked() {
            return product == null || !product.isPurchased();
        }
    }

    public boolean isFullVersion() {
        return json.optBoolean("full_version");
    }

    public boolean isPaid() {
        return json.optBoolean("paid");
    }

    public boolean isActivated() {
        return json.optBoolean("activated");
    }

    public boolean isStandalone() {
        return json.optBoolean("standalone");
    }

    public boolean isDownloadRequired() {
        // The only flag here that defaults to true when the key is absent; the other flags default
        // to false.
        return json.optBoolean("download_required", true);
    }

    public boolean isPurchasesDisabled() {
        return json.optBoolean("purchases_disabled");
    }

    // --- features

    public boolean isAccountEnabled() {
        return json.optBoolean("account_enabled");
    }

    /** Accounts are of the "ivs" kind. */
    public boolean isIvs() {
        // Both keys are required: "account_type" of "ivs" means nothing while "account_enabled" is
        // false.
        return isAccountEnabled() && "ivs".equals(json.optString("account_type"));
    }

    public boolean isSerialEnabled() {
        return json.optBoolean("serial_enabled");
    }

    public boolean isSerialSearchEnabled() {
        return isSerialEnabled();
    }

    public boolean isIrregularVerbsEnabled() {
        return json.optBoolean("irregular_verbs");
    }

    public boolean hasIrregularVerbs() {
        return isIrregularVerbsEnabled();
    }

    public boolean isSpellingEnabled() {
        return json.optBoolean("spelling_enabled");
    }

    public boolean useCheckerFactory() {
        return json.optBoolean("use_checker_factory");
    }

    JSONArray getFeatures() {
        return json.optJSONArray("features");
    }

    public AnalyticsTracker.AnalyticsProvider getAnalyticsProvider() {
        // NO_ANALYTICS is passed as the fallback for a missing or unmatched name.
        return AnalyticsTracker.AnalyticsProvider.fromName(json.optString("analytics"),
                AnalyticsTracker.AnalyticsProvider.NO_ANALYTICS);
    }

    public String getAppsFlyerKey() {
        return json.optString("appsflyer_key", null);
    }

    // --- brand and texts

    /** Name of the brand profile the app runs (see com.evrivo.core.brand.Brand). */
    public String getBrand() {
        // Text keys read without a fallback give an empty string when absent. Those with a null
        // fallback (test base, help, brand web) give null.
        return json.optString("brand");
    }

    public String getBrandName() {
        return json.optString("brand_name");
    }

    public String getBrandCode() {
        return json.optString("brand_code");
    }

    public String getProductName() {
        return json.optString("product_name");
    }

    public String getProductCode() {
        return json.optString("product_code");
    }

    public String getMessage() {
        return json.optString("message");
    }

    public String getAboutTemplate() {
        return json.optString("about_template");
    }

    public String getFooterText() {
        return json.optString("footer_text");
    }

    public String getTestBase() {
        return json.optString("test_base", null);
    }

    public String getSupportEmail() {
        return json.optString("support_email");
    }

    public String getHelpUrl() {
        // A relative help link is joined to the server URL by resolveUrl, and a missing one stays
        // null.
        return resolveUrl(json.optString("help_url", null));
    }

    public String getBrandWebUrl() {
        return json.optString("brand_web_url", null);
    }

    public String getAdditionalBrandWeb() {
        return json.optString("additional_brand_web", null);
    }

    /** A brand link, or with fallback and no link the brand web address. */
    public String getBrandUrl(String url, boolean fallback) {
        // Example: url "help" becomes the server URL joined with "help". An empty url with
        // fallback gives brand_web_url unresolved, and without fallback it gives null.
        return !TextUtils.isEmpty(url) ? resolveUrl(url) : (fallback ? getBrandWebUrl() : null);
    }

    public String resolveLink(String url, boolean fallback) {
        return getBrandUrl(url, fallback);
    }

    // --- server

    /** Base URL of the catalogue/download server: the "c" preference if set, else the catalogue's. */
    public String getServerUrl() {
        // An empty preference value counts as unset. Without either value, the catalogue's
        // optString gives an empty string.
        final String url = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Catalog)
                .getString(PREF_SERVER_URL, null);
        return TextUtils.isEmpty(url) ? json.optString("server_url") : url;
    }

    /** A relative URL of the catalogue is taken relative to the server URL. */
    public static String resolveUrl(String url) {
        // Null, empty and absolute URLs (those containing "://") come back unchanged.
        if (TextUtils.isEmpty(url) || url.contains("://")) {
            return url;
        }
        final String base = getInstance().getServerUrl();
        // Joins with exactly one slash. Base "srv/" with "/a", "srv/" with "a", and "srv" with
        // "/a" all give "srv/a", and "srv" with "a" gives "srv/a" too. An empty server URL turns
        // "a" into "/a".
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        return base.endsWith("/") || url.startsWith("/") ? base + url : base + "/" + url;
    }
}
