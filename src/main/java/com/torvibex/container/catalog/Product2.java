package com.torvibex.container.catalog;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.subscription.Subscription;
import com.torvibex.container.layout.DateUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One product of the catalogue, read from its JSON object in the catalogue settings. Products are
 * equal when their ids are.
 */
public class Product2 implements Serializable {
    public final String id;
    /** Store (billing) product id. */
    public final String productId;
    /** Product id of the app this product ships as, when it ships as its own app. */
    public final String appProductId;
    public final String name;
    public final String fallbackName;
    public final String code;
    public final String fromLang;
    public final String toLang;
    public final String langFrom;
    public final String langTo;
    public final String firstLanguage;
    public final String secondLanguage;
    public final boolean isNew;
    public final boolean featured;
    private final boolean free;
    private final boolean header;
    private final boolean hidden;
    private final boolean enabled;
    private final boolean appLicense;
    private final boolean mainThread;
    private final String parentId;
    private final List<String> bundleIds;
    private final List<String> bestsellerIn;
    private final List<String> games;
    private final String image;
    private final String description;
    private final Promo promo;
    private final Offer offer;
    private final Subscription subscription;
    private final List<CatalogItem> items;

    Product2(JSONObject json) {
        id = json.optString("id");
        productId = json.optString("product_id", id);
        appProductId = json.optString("app_product_id", null);
        name = json.optString("name", null);
        fallbackName = json.optString("fallback_name", null);
        code = json.optString("code", id);
        fromLang = langFrom = firstLanguage = json.optString("from_lang");
        toLang = langTo = secondLanguage = json.optString("to_lang");
        isNew = json.optBoolean("new");
        featured = json.optBoolean("featured");
        free = json.optBoolean("free");
        header = json.optBoolean("header");
        hidden = json.optBoolean("hidden");
        enabled = json.optBoolean("enabled", true);
        appLicense = json.optBoolean("app_license");
        mainThread = json.optBoolean("main_thread");
        parentId = json.optString("parent", null);
        bundleIds = AppSettings.toList(json.optJSONArray("bundle"));
        bestsellerIn = AppSettings.toList(json.optJSONArray("bestseller"));
        games = AppSettings.toList(json.optJSONArray("games"));
        image = json.optString("image", null);
        description = json.optString("description", "");
        promo = json.optJSONObject("promo") != null ? new Promo(json.optJSONObject("promo")) : null;
        offer = json.has("offer") ? new Offer(json.optJSONObject("offer").optInt("percent")) : null;
        subscription = json.has("subscription") ? new Subscription(json.optJSONObject("subscription")) : null;
        items = json.has("items") ? CatalogItem.parseAll(this, json.optJSONObject("items"))
                : Collections.<CatalogItem>emptyList();
    }

    private Product2(String id, String name, String fallbackName) {
        this.id = productId = code = id;
        this.name = name;
        this.fallbackName = fallbackName;
        appProductId = parentId = image = null;
        fromLang = langFrom = firstLanguage = toLang = langTo = secondLanguage = description = "";
        isNew = featured = free = header = hidden = appLicense = mainThread = false;
        enabled = true;
        bundleIds = bestsellerIn = games = Collections.emptyList();
        promo = null;
        offer = null;
        subscription = null;
        items = Collections.emptyList();
    }

    /**
     * Rows of the language filter in the catalogue list: "lang_not_found", or "lang_results" with
     * the source language in name and the target language in fallbackName.
     */
    public static class SpecialEntry extends Product2 {
        public SpecialEntry(String id, String name, String fallbackName) {
            super(id, name, fallbackName);
        }
    }

    public static boolean isLanguageRow(Product2 product) {
        return product instanceof SpecialEntry;
    }

    /** The game item of the product (or its parent) for the language, or null. */
    public static CatalogItem findForLanguage(Product2 product, String language) {
        for (Product2 p = product; p != null; p = p.getParentEntry() == null ? null : p.getParentEntry().getProduct()) {
            for (CatalogItem item : p.getItemsByType(CatalogItem.ProductType.GAME)) {
                if (TextUtils.equals(language, item.getLanguage())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The item of the product with the id (a game package name, for instance), or null. */
    public static CatalogItem findItem(Product2 product, String itemId) {
        for (CatalogItem item : product.getAllItems()) {
            if (TextUtils.equals(itemId, item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** The main dictionary base, full or demo, or null when the catalogue lists none. */
    public CatalogItem getItem(boolean demo) {
        final List<CatalogItem> dicts = getItems(demo, CatalogItem.ProductType.DICT);
        return dicts.isEmpty() ? null : dicts.get(0);
    }

    public CatalogItem getBase(boolean demo) {
        return getItem(demo);
    }

    /** The base the product opens with now: the demo base while it is neither licensed nor in promo. */
    public CatalogItem getPrimaryItem() {
        final CatalogItem item = getItem(!isPurchased() && !isPromo());
        return item != null ? item : getItem(!(!isPurchased() && !isPromo()));
    }

    public CatalogItem getPrimaryBase() {
        return getPrimaryItem();
    }

    /** Items of the demo or full set; of the given types, or of every type when none is given. */
    public List<CatalogItem> getItems(boolean demo, CatalogItem.ProductType... types) {
        final List<CatalogItem> result = new ArrayList<>();
        for (CatalogItem item : items) {
            if (item.isDemo() == demo && (types.length == 0 || item.isOfType(types))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Items of the types from the set (demo or full) of the base the product is open with (its
     * path or archive); without such a base, the set of its access.
     */
    public List<CatalogItem> getItemsOf(String base, CatalogItem.ProductType... types) {
        boolean demo = !isPurchased() && !isPromo();
        for (CatalogItem item : getItemsByType(CatalogItem.ProductType.DICT)) {
            if (base != null && (base.endsWith(item.getFileName()) || base.endsWith(item.getArchiveName()))) {
                demo = item.isDemo();
                break;
            }
        }
        return getItems(demo, types);
    }

    public List<CatalogItem> getItemsByType(CatalogItem.ProductType type) {
        final List<CatalogItem> result = new ArrayList<>();
        for (CatalogItem item : items) {
            if (item.isOfType(type)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<CatalogItem> getAllItems() {
        return items;
    }

    /** Items of the given types of the product with the id rootId (see getRootId). */
    public List<CatalogItem> findItems(String rootId, CatalogItem.ProductType[] types) {
        final Product2 root = TextUtils.equals(rootId, id) ? this : AppSettings.getInstance().findProduct(rootId);
        final List<CatalogItem> result = new ArrayList<>();
        if (root != null) {
            for (CatalogItem item : root.items) {
                if (item.isOfType(types)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Id of the primary product: the parent of a secondary product, else this one. */
    public String getRootId() {
        return isPrimary() || getParentEntry() == null ? id : getParentEntry().getProduct().id;
    }

    /** The item with the id in the demo or full set, or null. */
    public CatalogItem findDictionary(String itemId, boolean demo) {
        for (CatalogItem item : getItems(demo)) {
            if (TextUtils.equals(itemId, item.getId())) {
                return item;
            }
        }
        return null;
    }

    public boolean hasType(CatalogItem.ProductType type) {
        return !getItemsByType(type).isEmpty();
    }

    public boolean hasGameDatabase() {
        return hasType(CatalogItem.ProductType.GAME);
    }

    /** Any of the product's bases ships inside the app. */
    public boolean hasAssetBases() {
        for (CatalogItem item : items) {
            if (item.getVariant() != null && CatalogItem.hasAsset(LaunchApplication.getInstance(), item)) {
                return true;
            }
        }
        return false;
    }

    /** The product has components besides its dictionary bases (sounds, pictures, ...). */
    public boolean hasExtras() {
        for (CatalogItem item : items) {
            if (!item.isOfType(CatalogItem.ProductType.DICT)) {
                return true;
            }
        }
        return false;
    }

    /** Only a demo base is listed. */
    public boolean isSampleOnly() {
        return getItem(false) == null && getItem(true) != null;
    }

    /** The product holds only the spelling game, no dictionary. */
    public boolean isSpellGameOnly() {
        return !hasType(CatalogItem.ProductType.DICT) && hasType(CatalogItem.ProductType.GAME);
    }

    public boolean isPurchased() {
        return LicenseType.typeOf(this) != LicenseType.UNKNOWN;
    }

    public boolean isLicensed() {
        return isPurchased();
    }

    public boolean isFullVersion() {
        return isPurchased();
    }

    /** Licensed, or any of its components is downloaded or ships in the assets. */
    public boolean isOwned() {
        if (isPurchased()) {
            return true;
        }
        for (CatalogItem item : items) {
            if (DownloadManager.getInstance().getDownloadState(this, item).isAnyOf(
                    DownloadManager.DownloadState.DOWNLOADED, DownloadManager.DownloadState.ASSETS)) {
                return true;
            }
        }
        return false;
    }

    /** A component of the full set is not on the device yet. */
    public boolean needsDownload() {
        for (CatalogItem item : getItems(false)) {
            if (DownloadManager.getInstance().getDownloadState(this, item).isAnyOf(
                    DownloadManager.DownloadState.MISSED, DownloadManager.DownloadState.DOWNLOADING)) {
                return true;
            }
        }
        return false;
    }

    /** Files of the product are on a volume, so there is something to manage. */
    public boolean isManageable() {
        return DownloadManager.getInstance().anyFileExists(items);
    }

    public boolean isSubscribed() {
        return subscription != null && BrandSpecs.getInstance().isSubscribed(id, subscription);
    }

    public boolean isLimitedProduct() {
        return !isPurchased() && !isSubscribed();
    }

    public boolean isFree() {
        return free;
    }

    /** Unlocked by the app licence instead of its own licence. */
    public boolean isCoveredByAppLicense() {
        return appLicense;
    }

    public boolean hasRestriction() {
        return AppSettings.getInstance().getRestrictions().findRule(this) != null;
    }

    /** Its sounds play on the calling thread. */
    public boolean isMainThread() {
        return mainThread;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Available to the user in full: a licence grants it, or it has no demo (else the catalogue offers the demo). */
    public boolean isAvailable() {
        return isPurchased() || getItem(true) == null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPrimary() {
        return parentId == null;
    }

    /** The entry of the parent product of a secondary product, or null. */
    public ParentEntry getParentEntry() {
        final Product2 parent = parentId == null ? null : AppSettings.getInstance().findProduct(parentId);
        return parent == null ? null : new ParentEntry(parent);
    }

    public static class ParentEntry {
        private final Product2 product;

        ParentEntry(Product2 product) {
            this.product = product;
        }

        public Product2 getProduct() {
            return product;
        }
    }

    /** A bundle sells the products it lists. */
    public boolean isBundle() {
        return !bundleIds.isEmpty();
    }

    public boolean isBundlePart() {
        return getBundle() != null;
    }

    /** The products of a bundle are unlocked with it and are not managed on their own. */
    public boolean isBundled() {
        return isBundlePart() && getBundle().getMainProduct().isPurchased();
    }

    /** The first bundle listing this product, or null. */
    public Bundle getBundle() {
        for (Product2 product : AppSettings.getInstance().getAllProducts()) {
            if (product.bundleIds.contains(id)) {
                return new Bundle(product);
            }
        }
        return null;
    }

    public static class Bundle {
        private final Product2 mainProduct;

        Bundle(Product2 mainProduct) {
            this.mainProduct = mainProduct;
        }

        public Product2 getMainProduct() {
            return mainProduct;
        }
    }

    public boolean isBestseller(Locale locale) {
        return bestsellerIn.contains(locale.getLanguage());
    }

    public LicenseType.Discount getDiscount() {
        return LicenseType.getPrices(this);
    }

    public boolean hasOffer() {
        return offer != null;
    }

    public Offer getOffer() {
        return offer;
    }

    /** A catalogue offer: the store price lowered by a percentage. */
    public static class Offer implements Serializable {
        public final int percent;

        Offer(int percent) {
            this.percent = percent;
        }

        public LicenseType.Discount apply(LicenseType.Discount discount) {
            final LicenseType.Price price = discount.price;
            final double amount = price.amount * (100 - percent) / 100;
            String display;
            try {
                final java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance();
                format.setCurrency(java.util.Currency.getInstance(price.currency));
                display = format.format(amount);
            } catch (IllegalArgumentException e) {
                display = String.format(Locale.getDefault(), "%.2f %s", amount, price.currency);
            }
            return new LicenseType.Discount(LicenseType.Price.create(display, amount, price.currency), price);
        }
    }

    public boolean isPromo() {
        return promo != null && promo.isActive();
    }

    public Promo getPromo() {
        return promo != null ? promo : Promo.NONE;
    }

    public Promo getLicense() {
        return getPromo();
    }

    /** Running on its time-limited promo, not licensed. */
    public boolean isTrial() {
        return !isPurchased() && isPromo();
    }

    public boolean isTrialOver() {
        return promo != null && promo.isOver();
    }

    /** Catalogue promo period ("start", "end" as yyyy-MM-dd; the end day is included). */
    public static class Promo implements Serializable {
        static final Promo NONE = new Promo(null);
        private final boolean exists;
        private final Long start;
        private final Long end;

        Promo(JSONObject json) {
            exists = json != null;
            json = exists ? json : new JSONObject();
            start = parseDay(json.optString("start", null), "00:00:00");
            end = parseDay(json.optString("end", null), "23:59:59");
        }

        private static Long parseDay(String day, String time) {
            try {
                return day == null ? null
                        : DateUtils.parseCalendar("yyyy-MM-dd HH:mm:ss", day + " " + time).getTimeInMillis();
            } catch (Exception e) {
                return null;
            }
        }

        public boolean isActive() {
            final long now = System.currentTimeMillis();
            return exists && (start == null || start <= now) && !isOver();
        }

        boolean isOver() {
            return end != null && end < System.currentTimeMillis();
        }

        /** A promo with an end date is a trial of the full product. */
        public boolean isTrial() {
            return end != null;
        }

        public int getDaysLeft() {
            return end == null ? -1 : (int) TimeUnit.MILLISECONDS.toDays(end - System.currentTimeMillis());
        }

        public int getDaysCount() {
            return start == null || end == null ? 0 : (int) TimeUnit.MILLISECONDS.toDays(end - start) + 1;
        }
    }

    /** The games the product offers, as the brand allows them. */
    public Iterable<GameType> getGames(android.app.Activity activity) {
        final List<GameType> types = new ArrayList<>();
        for (String game : games) {
            types.add(GameType.valueOf(game));
        }
        return BrandSpecs.getInstance().filterGameTypes(activity, types);
    }

    /** The name (its lines joined with separator), or with full false only its first line. */
    public String formatName(String separator, boolean full) {
        final String title = getTitle("\n");
        return full || title.indexOf('\n') < 0 ? title.replace("\n", separator) : title.substring(0, title.indexOf('\n'));
    }

    public String getTitle(String separator, boolean full) {
        return formatName(separator, full);
    }

    public String getDisplayName(String separator, boolean full) {
        return formatName(separator, full);
    }

    /** The name, its lines joined with separator. */
    public String getTitle(String separator) {
        final String text = name != null ? name : (fallbackName != null ? fallbackName : id);
        return text.replace("\n", separator);
    }

    public String getDisplayName(String separator) {
        return getTitle(separator);
    }

    public String getTitle() {
        return getTitle(" ");
    }

    public String getDescriptionHtml() {
        return description;
    }

    /** Drawable resource of the product image (catalogue "image"), else the app icon. */
    public int getImageRes(Resources resources, String packageName) {
        final int res = image == null ? 0 : resources.getIdentifier(image, "drawable", packageName);
        return res != 0 ? res : R.drawable.icon;
    }

    public int getIconResId(Resources resources, String packageName) {
        return getImageRes(resources, packageName);
    }

    public Drawable getIcon(Resources resources, String packageName) {
        return resources.getDrawable(getImageRes(resources, packageName));
    }

    public Drawable getIcon() {
        return getIcon(LaunchApplication.getAppResources(), LaunchApplication.getInstance().getPackageName());
    }

    @Override
    public String toString() {
        return getTitle(" ");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Product2 && TextUtils.equals(id, ((Product2) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
