/*
 * Decides which license, if any, grants each Product2, and stores the purchase, serial and price
 * data those decisions read. typeOf tries the constants in declaration order and picks the first
 * whose isGranted accepts the product. It caches the result by product id, and reload drops that
 * cache on any change to the BuyState preferences. The save and clear methods write or remove keys
 * shaped "<key>_<productId>", which the default isGranted tests. They then clear the language
 * selection and, apart from clearPurchase, request a download and refresh news targeting. Price
 * and Discount keep SKU prices as JSON and derive a rounded discount of the current price against
 * a stored history price.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.LanguageSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.AssetHelper;
import com.torvibex.container.layout.DateUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.httpdownloader.StorageUtils;

public enum LicenseType {
	/**
	 * Checked first and decided entirely by BrandSpecs, and typeOf never caches this result.
	 */
	CUSTOM_BRAND_SPECIFIC("custom_brand_specific") {
		@Override
		protected boolean isGranted(final Product2 product) {
			return BrandSpecs.getInstance().isEnabledProduct(product);
		}
	},
	FREE("frei") {
		@Override
		protected boolean isGranted(final Product2 product) {
			return product.isFree();
		}
	},
	/**
	 * Uses the default isGranted, so it is granted once "in_app_<id>" exists, as written by
	 * activate or savePurchase.
	 */
	IN_APP("in_app"),
	FULLPACK("fullpack") {
		@Override
		protected boolean isGranted(final Product2 product) {
			// Bundles are never granted through the full pack, even when the pack includes them.
			return !product.isBundle() && AppSettings.getInstance().getFullPack().includes(product);
		}
	},
	MARKET("market") {
		@Override
		protected boolean isGranted(final Product2 product) {
			// Every product is granted in the full version. Otherwise the key "market_<id>" must
			// exist, and only its presence is tested, not its stored boolean.
			return AppSettings.getInstance().isFullVersion() || super.isGranted(product);
		}
	},
	IVS_SERIAL("ivs_serial") {
		@Override
		protected boolean isGranted(final Product2 product) {
			// Needs the key, an available account, and an expiry that is either absent or later
			// than now. The expiry is read as a long under "ivs_serial_<id>_EndDate" by the
			// default loadExpiry.
			return super.isGranted(product) && AccountManager.getInstance().isAvailable(LaunchApplication.getInstance()) &&
					// serial either with no expiry date, or with expiry date in future
			(loadExpiry(prefs, product) == null ||
					loadExpiry(prefs, product) > Calendar.getInstance().getTimeInMillis());
		}

		@Override
		public Long getExpiry(final Product2 product)
		{
			return prefs.contains(keyFor(product)) ? loadExpiry(prefs, product) : null;
		}
	},
	SERIAL("serial") {
		@Override
		protected Long loadExpiry(final SharedPreferences p, final Product2 product) {
			// The expiry is stored as a "yyyy-MM-dd" string, not as a long, and an unparseable
			// date yields null, which isGranted treats like no expiry.
			String expirationDate = p.getString(expiryKey(product), null);
			Long expirationMillis = null;
			if (expirationDate != null) {
				// Serial code can expire 
				try {
					// We treat expiration date as end of that day
					expirationMillis = DateUtils.parseCalendar("yyyy-MM-dd HH:mm:ss",
							String.format("%s 23:59:59", expirationDate)).getTimeInMillis();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return expirationMillis;
		}

		@Override
		protected boolean isGranted(final Product2 product) {
			return (super.isGranted(product) &&
					// serial either with no expiry date, or with expiry date in future
					(loadExpiry(prefs, product) == null ||
							loadExpiry(prefs, product) > Calendar.getInstance().getTimeInMillis()));
		}

		@Override
		protected String expiryKey(final Product2 product) {
			// Differs from the default "_EndDate" suffix, and saveSerial writes and removes this
			// same key.
			return "serial_exp_date" + "_" + product.id;
		}

		@Override
		public Long getExpiry(final Product2 product) {
			return prefs.contains(keyFor(product)) ? loadExpiry(prefs, product) : null;
		}
	},
	UNKNOWN("unknown") {
		@Override
		protected boolean isGranted(final Product2 product) {
			// Last constant, so typeOf reaches it only when no earlier type grants the product.
			return true;
		}
	};
	/**
	 * Doubles as the prefix of this type's preference keys.
	 */
	public final String key;

	// Do not forget to reload if changed
	private static SharedPreferences prefs;

	/**
	 * These read constants' keys, which works because enum constants are initialized before the
	 * remaining static fields.
	 */
	private static final String inAppPrefix = IN_APP.key;
	private static final String marketPrefix = MARKET.key;
	private static final String serialPrefix = SERIAL.key;

	/**
	 * Key "serial_ps" stores the set of product ids that have a saved serial.
	 */
	private static final String serialSetKey = serialPrefix + "_ps";

	/**
	 * Maps product id to its last computed type, and is cleared by reload.
	 */
	private static final Map<String, LicenseType> typeCache = new HashMap<String, LicenseType>();

	/**
	 * Kept in a static field because SharedPreferences holds its change listeners only weakly.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String changedKey) {
			reload();
		}
	};

	/**
	 * A null expiry never expires, and typeOf uses this check to discard a stale cached type.
	 */
	private boolean isExpired(final Product2 product) {
		final Long expiry = getExpiry(product);
		return expiry != null && (expiry < Calendar.getInstance().getTimeInMillis());
	}
	static {
		prefs = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	private LicenseType(final String key) {
		this.key = key;
	}

	/**
	 * Builds "in_app_<id><suffix>" and throws when the key is absent, so an incomplete purchase
	 * record can be skipped as a whole.
	 */
	private static String readRequired(final SharedPreferences p, final String id, final String suffix) throws IOException {
		final String key = inAppPrefix + "_" + id + suffix;
		final String cs = p.getString(key, null);
		if (cs == null) {
			throw new IOException("Key not found:" + key);
		} else {
			return cs;
		}
	}

	public static void reload() {
		typeCache.clear();
		prefs = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.BuyState, true);
	}

	/**
	 * Requests the online item first. When the product ships bundled bases still in the ASSETS
	 * state, it copies the archive in parallel to the first volume with enough free space; break
	 * stops after that single volume. It then writes the grant key read by IN_APP.
	 */
	public static void activate(final Context context, final Product2 product) {
		DownloadManager.getInstance().requestDownload(product, product.getItem(true));
		final CatalogItem item = product.getItem(false);
		if (product.hasAssetBases() && DownloadManager.getInstance().getDownloadState(product, item) == DownloadManager.DownloadState.ASSETS) {
			for (final StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
				final File rootFolder = new File(volume.path);
				final long missingBytes = item.getMissingBytes(volume);
				if (StorageUtils.hasFreeSpace(rootFolder, missingBytes)) {
					Utils.executeParallel(new AsyncTask<String, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(final String... args) {
							return AssetHelper.copyAsset(context, item.getVariant() + File.separator + item.getArchiveName(), new File(args[0], item.getFileName()), true);
						}
					}, new String[]{volume.path});
					break;
				}
			}
		}
		prefs.edit().putString(inAppPrefix + "_" + product.id, product.id).apply();
		LanguageSelector.getInstance().clearLanguages();
		new NewsTargeting().refresh();
	}

	/**
	 * Records the sync version and time read by needsPriceSync. History changes only when a price
	 * is missing, the currency changes or the price rises. For example, with 4.99 stored, a new
	 * 6.99 replaces the history, while a new 3.99 leaves it at 4.99 for Discount to compare.
	 */
	public static void savePrices(final Context context, final ArrayList<Billing.SkuDetails> list) {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("in_app_price_last_synchronize_app_version", LaunchApplication.getVersionName());
		edit.putLong("in_app_price_last_synchronize_time", System.currentTimeMillis());

		for (final Billing.SkuDetails itemDetails : list) {
			final Price price = Price.create(itemDetails.displayPrice, itemDetails.priceAmount, itemDetails.currency);
			final String historyKey = "iaph_" + itemDetails.sku;
			final Price p = Price.parse2(prefs.getString("in_app_price_" + itemDetails.sku, null));
			final Price h = Price.parse2(prefs.getString(historyKey, null));
			// History is updated if different currency or increase in price
			if (p == Price.ZERO || h == Price.ZERO || !p.currency.equals(price.currency) || price.amount > h.amount) {
				edit.putString(historyKey, price.toString());
			}
			edit.putString("in_app_price_" + itemDetails.sku, price.toString());
		}
		edit.apply();
	}

	public static void savePurchase(final Product2 product, final Billing.PurchaseInfo purchaseInfo) {
		DownloadManager.getInstance().requestDownload(product, product.getItem(true));
		// Only purchase state "0" is stored, and any other state removes the whole purchase
		// record.
		if ("0".equals(purchaseInfo.purchaseState)) {
			// save purchase info
			prefs.edit()
					.putString(inAppPrefix + "_" + product.id, product.id)
					.putString(inAppPrefix + "_" + product.id + "_package_name", purchaseInfo.packageName)
					.putString(inAppPrefix + "_" + product.id + "_developer_payload", purchaseInfo.developerPayload)
					.putString(inAppPrefix + "_" + product.id + "_order_id", purchaseInfo.orderId)
					.putString(inAppPrefix + "_" + product.id + "_purchase_state", purchaseInfo.purchaseState)
					.putString(inAppPrefix + "_" + product.id + "_purchase_time", purchaseInfo.purchaseTime)
					.putString(inAppPrefix + "_" + product.id + "_purchase_token", purchaseInfo.purchaseToken).apply();
		} else {
			clearPurchase(product);
		}
		LanguageSelector.getInstance().clearLanguages();
		new NewsTargeting().refresh();
	}

	public static void saveSerial(final Product2 product, final String serial, final String expirationDate) {
		DownloadManager.getInstance().requestDownload(product, product.getItem(true));
		final SharedPreferences.Editor edit = prefs.edit();
		// addSerialKey commits its own edit, separate from the editor below.
		addSerialKey(product);
		edit.putString(serialPrefix + "_" + product.id, serial);
		if (expirationDate != null) {
			edit.putString(SERIAL.expiryKey(product), expirationDate);
		} else {
			// Removing the old expiry makes a re-entered serial without a date non-expiring.
			edit.remove(SERIAL.expiryKey(product));
		}
		edit.apply();
		LanguageSelector.getInstance().clearLanguages();
		final ProductInfo productInfo = new ProductInfo(product);
		productInfo.couponCode = serial;
		new NewsTargeting().refresh();
		LaunchApplication.getInstance().getDictionaryEngine().trackSerialCode(productInfo);
	}

	public static void setMarketPurchased(final Product2 product, final boolean isPurchased) {
		DownloadManager.getInstance().requestDownload(product, product.getItem(true));
		prefs.edit().putBoolean(marketPrefix + "_" + product.id, isPurchased).apply();
		LanguageSelector.getInstance().clearLanguages();
		final ProductInfo productInfo = new ProductInfo(product);
		new NewsTargeting().refresh();
		LaunchApplication.getInstance().getDictionaryEngine().trackMigration(productInfo);
	}

	/**
	 * True after an app version change or 24 hours since the last sync, and also when no time is
	 * stored, because it then reads as 0.
	 */
	public static boolean needsPriceSync(final Context context) {
		return
				!LaunchApplication.getVersionName().equals(PrefsFile.getPrefs(context, PrefsFile.BuyState).getString("in_app_price_last_synchronize_app_version", null)) ||
						System.currentTimeMillis() - PrefsFile.getPrefs(context, PrefsFile.BuyState).getLong("in_app_price_last_synchronize_time", 0) >= 1000 * 60 * 60 * 24 // 1 day
				;
	}

	/**
	 * Lists only IN_APP products whose six detail keys all exist. Products granted through
	 * activate alone have just the base key and are left out.
	 */
	public static List<Pair<Product2, Billing.PurchaseInfo>> getInAppPurchases() {
		final List<Pair<Product2, Billing.PurchaseInfo>> data = new ArrayList<Pair<Product2, Billing.PurchaseInfo>>();
		for (final Product2 product : AppSettings.getInstance().getProducts()) {
			if (typeOf(product) == IN_APP) {
				final Billing.PurchaseInfo info;
				try {
					info = new Billing.PurchaseInfo(readRequired(prefs, product.id, "_order_id"), readRequired(prefs, product.id, "_package_name"), product.id, readRequired(prefs, product.id, "_purchase_time"), readRequired(prefs, product.id, "_purchase_state"), readRequired(prefs, product.id, "_developer_payload"), readRequired(prefs, product.id, "_purchase_token"));
				} catch (IOException ignored) {
					// no purchase
					continue;
				}
				data.add(new Pair<Product2, Billing.PurchaseInfo>(product, info));

			}
		}
		return data;
	}

	public static boolean isMarketPurchased(final Context context, final Product2 product) {
		// Unlike MARKET.isGranted, this reads the stored boolean itself.
		return PrefsFile.getPrefs(context, PrefsFile.BuyState).getBoolean(marketPrefix + "_" + product.id, false);
	}

	/**
	 * Skips ids with an empty serial and ids no longer found in the catalog.
	 */
	public static List<SerialManager.SerialEntry> getSerialItems() {
		final Set<String> idSet = prefs.getStringSet(serialSetKey, new HashSet<String>());
		final List<SerialManager.SerialEntry> list = new ArrayList<SerialManager.SerialEntry>(idSet.size());
		for (final String id : idSet) {
			final String serial = prefs.getString(serialPrefix + "_" + id, "");
			if (!TextUtils.isEmpty(serial)) {
				final Product2 product = AppSettings.getInstance().findProduct(id);
				if (product != null) {
					list.add(new SerialManager.SerialEntry(product, serial));
				}
			}
		}
		return list;
	}

	public static LicenseType typeOf(final Product2 product) {
		LicenseType type = typeCache.get(product.id);
		// A cached type is reused until its expiry passes, then the loop decides again.
		if (type == null || type.isExpired(product)) {
			for (final LicenseType analyze : LicenseType.values()) {
				type = analyze;
				// Secondary products with a parent take the parent's type once every earlier type
				// has declined them, and that result is not cached for the child.
				if (type == UNKNOWN && !product.isPrimary() && product.getParentEntry() != null) {
					// for secondary, compiled products - it parent product is not free, than they are not free either
					return typeOf(product.getParentEntry().getProduct());
				} else if (type.isGranted(product)) {
					// we dont cache special brand info
					if (type != CUSTOM_BRAND_SPECIFIC) {
						typeCache.put(product.id, type);
					}
					return type;
				}
			}
			return LicenseType.UNKNOWN;
		}
		return type;
	}

	public static void clearPurchase(final Product2 product) {
		// Removes the base grant key and all six detail keys that savePurchase writes.
		prefs.edit()
				.remove(inAppPrefix + "_" + product.id)
				.remove(inAppPrefix + "_" + product.id + "_package_name")
				.remove(inAppPrefix + "_" + product.id + "_developer_payload")
				.remove(inAppPrefix + "_" + product.id + "_order_id")
				.remove(inAppPrefix + "_" + product.id + "_purchase_state")
				.remove(inAppPrefix + "_" + product.id + "_purchase_time")
				.remove(inAppPrefix + "_" + product.id + "_purchase_token")
				.apply();
		LanguageSelector.getInstance().clearLanguages();
	}

	private static void addSerialKey(Product2 product2) {
		final Set<String> idSet = prefs.getStringSet(serialSetKey, new HashSet<String>());
		// Writes the set only when the id was not already present.
		if (idSet.add(product2.id)) {
			prefs.edit().putStringSet(serialSetKey, idSet).apply();
		}
	}

	public static Discount getPrices(final Product2 product) {
		final Price price = Price.parse2(prefs.getString("in_app_price_" + product.id, null));
		// The history price is read from the "iaph_" key written by savePrices.
		final Discount discount = new Discount(price, Price.parse2(prefs.getString("iaph_" + product.id, null)));
		return discount;
	}

	protected Long loadExpiry(final SharedPreferences p, final Product2 product) {
		// Returns null when the key is absent, and otherwise the stored long.
		return !p.contains(expiryKey(product)) ? null : Long.valueOf(p.getLong(expiryKey(product), Long.MAX_VALUE));
	}

	protected boolean isGranted(final Product2 product) {
		return prefs.contains(keyFor(product));
	}

	protected String keyFor(final Product2 product) {
		// For example, IN_APP with product id "en" gives "in_app_en".
		return key + "_" + product.id;
	}

	protected String expiryKey(final Product2 product) {
		return keyFor(product) + "_EndDate";
	}

	public Long getExpiry(final Product2 product) {
		// Types that do not override this never expire, so isExpired is false for them.
		return null;
	}

	public static class Discount {
		public final Price price;
		public final Price history;
		public final int percent;

		public Discount(final Price p, final Price h) {
			price = p;
			history = h;
			percent = computeDiscount(p, h);
		}

		private static int computeDiscount(final Price p, final Price h) {
			// Returns 0 for equal prices, a zero amount on either side, or a price under 1% of the
			// history.
			if (p.amount == h.amount || p.amount == 0 || h.amount == 0 || (p.amount / h.amount) * 100 < 1) {
				return 0;
			}
			// For example, 3.99 against 4.99 gives 100 - 79.96 = 20.04, which is rounded down to a
			// multiple of 5, giving 20.
			final double percent = 100 - (p.amount / h.amount) * 100;
			return (int) (percent - percent % 5);
		}
	}

	public static class Price {
		public final String display;
		public final double amount;
		public final String currency;

		private Price(final String d, final double a, final String c) {
			display = d;
			amount = a;
			currency = c;
		}

		/**
		 * Tries the raw amount text, then the display text as a currency in the default locale,
		 * and falls back to 0.
		 */
		private static double parseAmount(final String a, final String d) {
			try {
				return Double.parseDouble(a);
			} catch (Exception ignored) {
			}
			try {
				return NumberFormat.getCurrencyInstance().parse(d).doubleValue();
			} catch (Exception ignored) {
			}
			return 0;
		}

		public static Price parse2(final String json) {
			// Missing and unparseable input both return the shared ZERO instance, which callers
			// compare by identity.
			if (TextUtils.isEmpty(json)) {
				return ZERO;
			}
			final Price price;
			try {
				price = Price.fromJson(json);
			} catch (JSONException ignored) {
				Log.w("shdd", "price parse error: " + json);
				return ZERO;
			}
			return price;
		}

		public static Price create(final String d, final double a, final String c) {
			if (TextUtils.isEmpty(c) && a == Double.NaN) {
				return fromText(d);
			}
			return new Price(d, a, c);
		}

		private static Price fromJson(final String json) throws JSONException {
			final JSONObject obj = new JSONObject(json);
			// The keys must match those written by toString2.
			return new Price(obj.getString("display"), obj.getDouble("price"), obj.getString("currency"));
		}

		private String toString2() {
			final JSONObject obj = new JSONObject();
			try {
				obj.put("display", display);
				obj.put("currency", currency);
				obj.put("price", amount);
			} catch (JSONException ignored) {
				// JSON failed, fall back to the display text
				return display;
			}
			return obj.toString();
		}

		/**
		 * Digits build the amount, characters in the separator set are dropped, and everything
		 * else becomes currency text. For example, "0.0" gives amount text "00", so amount 0 and
		 * an empty currency.
		 */
		private static Price fromText(String priceText) {
			String amountText = "";
			String currencyText = "";
			for (int i = 0, length = priceText.length(); i < length; ++i) {
				Character item = priceText.charAt(i);
				if (Character.isDigit(item)) {
					amountText += item;
				} else if ("\u066b\u066c'\u00a0./,:\u200e\u200f \u2019".indexOf(item) == -1) { // NOT(1999,999 OR 1 999 OR 1.999.999 OR 1,999,999 OR 1 999 999 OR 1٬999) // 2000.00
					currencyText += item;
				}
			}
			return new Price(priceText, parseAmount(amountText, priceText), currencyText.trim());
		}

		public static final Price ZERO = fromText("0.0");

		@Override
		public String toString() {
			// Produces the JSON form stored in preferences and read back by parse2.
			return toString2();
		}
	}
}
