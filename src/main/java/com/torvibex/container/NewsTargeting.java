/*
 * Builds and stores the targeting string that the news library reads: a product id followed by
 * flag letters, comma-joined when there are several products. refresh collects base, catalog and
 * extra products and derives flags for each from its license type. It then merges the flags stored
 * per product under PF_ plus the id and writes the result under PRCS in the NEWS_TARGETING
 * preferences. NewsManager is asked to re-register only when that string changed. addFlag and
 * removeFlag edit the stored per-product letters that later refreshes merge in.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.account.AccountManager;
import com.torvibex.container.eac.EacLoginDialogController;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NewsTargeting {

    /**
     * Deletes the first occurrence of the flag's letter. addFlag never stores a letter twice, so
     * that occurrence is the only one.
     */
    private NewsTargeting removeFlag(Product2 product, final NewsTargeting.TargetingFlag flag) {
        String targeting = readPrefValue(product);
        if (TargetingFlags.containsFlag(targeting, flag)) {
            final StringBuilder builder = new StringBuilder(targeting);
            builder.deleteCharAt(targeting.indexOf(flag.getCode()));
            writePrefValue(product, builder.toString());
        }

        return this;
    }

    /**
     * Appends the letter only when it is absent; for example, stored "a" plus
     * MIGR_STANDALONE_LOCAL becomes "ah". Returns this so calls can be chained.
     */
    public NewsTargeting addFlag(Product2 product, TargetingFlag flag) {
        String targeting = readPrefValue(product);
        if (!TargetingFlags.containsFlag(targeting, flag)) {
            writePrefValue(product, targeting + flag.getCode());
        }
        return this;
    }

    /**
     * Stored strings hold these constants by ordinal, so reordering or inserting constants changes
     * what existing stored letters mean. The 26 constants use exactly the letters a to z.
     */
    public enum TargetingFlag {
        BOUGHT_DEFAULT,
        //serial codes
        CODE_PDAHPC,
        CODE_IVS,
        CODE_EAC,
        EXP_CODE_PDAHPC,
        EXP_CODE_IVS,
        EXP_CODE_EAC,

        //migration flags
        MIGR_STANDALONE_LOCAL,
        MIGR_STANDALONE_ICLOUD,
        MIGR_STANDALONE_TO_FREEMIUM,
        MIGR_IVS,
        MIGR_EAC,
        MIGR_FACEBOOK,
        MIGR_GOOGLE,
        MIGR_ANDROID,
        MIGR_MAC_OSX,
        MIGR_IOS,

        BOUGHT_FULLPACK,
        BOUGHT_SUBSCRIPTION,
        EXP_SUBSCRIPTION,
        ROTATION,
        AVAILABLE,
        UNAVAILABLE,

        X,
        Y,
        SPECIFIC,
        ;

        // One letter per flag, starting at 'a'.
        char getCode() {
            // For example, BOUGHT_DEFAULT is 'a', MIGR_STANDALONE_LOCAL is 'h' and AVAILABLE is
            // 'v'.
            return (char) ('a' + ordinal());
        }
    }

    private static class TargetingFlags {
        static String flagsToString(Set<TargetingFlag> flags) {
            final StringBuilder result = new StringBuilder();
            // For a TreeSet the letters come out in ordinal order, which is also alphabetical
            // order.
            for (TargetingFlag flag : flags) {
                result.append(flag.getCode());
            }
            return result.toString();
        }

        static Set<TargetingFlag> parseFlags(String flags) {
            final Set<TargetingFlag> result;
            // Empty or null input gives an immutable empty set, and unrecognised characters are
            // skipped; here the result serves only as an addAll source.
            if (TextUtils.isEmpty(flags)) {
                result = Collections.emptySet();
            } else {
                result = new TreeSet<>();
                for (int index = 0; index < flags.length(); index++) {
                    for (TargetingFlag flag : TargetingFlag.values()) {
                        if (flag.getCode() == flags.charAt(index)) {
                            result.add(flag);
                        }
                    }
                }
            }
            return result;
        }

        static boolean containsFlag(String flags, TargetingFlag flag) {
            return !TextUtils.isEmpty(flags) && flags.indexOf(flag.getCode()) >= 0;
        }
    }

    private static class PrcsPair {
        final String newPrcs;
        final String prevPrcs;

        private PrcsPair(String newPrcs, String prevPrcs) {
            this.newPrcs = newPrcs;
            this.prevPrcs = prevPrcs;
        }

        @Override
        public String toString() {
            return "PrcsPair{" +
                    "newPrcs='" + newPrcs + '\'' +
                    ", prevPrcs='" + prevPrcs + '\'' +
                    '}';
        }
    }

    private PrcsPair buildPrcsPair(Collection<Product2> entries) {
        final String newTargeting = buildTargetingString(entries);
        // Pairs the freshly built string with the last stored one so that registerIfChanged can
        // compare them.
        String oldTargeting = getPrefs().getString("PRCS", null);
        return new PrcsPair(newTargeting, oldTargeting);
    }

    public String getRegisteredPrcs() {
        return getPrefs().getString("PRCS", null);
    }

    public void refresh() {
        registerIfChanged(buildPrcsPair(collectEntries()));
    }


    private String readPrefValue(Product2 product) {
        return getPrefs().getString("PF_" + product.id, "");
    }

    private void writePrefValue(Product2 product, String value) {
        getPrefs().edit().putString("PF_" + product.id, value).apply();
    }

    private void registerIfChanged(PrcsPair pair) {
        Log.d("shdd", "forceReRegister() called with: pair = [" + pair + "] eq Prcs  : " + TextUtils.equals(pair.newPrcs, pair.prevPrcs));
        // TextUtils.equals treats two nulls as equal, so an empty product list that was never
        // stored causes no write. Any difference stores the new string first and then re-registers
        // with the news library.
        if (!TextUtils.equals(pair.newPrcs, pair.prevPrcs)) {
            getPrefs().edit().putString("PRCS", pair.newPrcs).apply();

            final Context context = LaunchApplication.getInstance().getApplicationContext();
            shdd.android.components.news.NewsManager.getInstance().reRegister(context);
        }
    }

    private String buildTargetingString(Collection<Product2> products) {
        String result = null;
        if (products != null && !products.isEmpty()) {
            final List<String> items = new LinkedList<>();
            for (Product2 product : products) {
                final Set<TargetingFlag> flags = computeFlags(product);
                // Available products lose their stored expiry-code flags before the stored flags
                // are read in the merge below, so those flags are not merged back. A product with
                // no license flags is marked UNAVAILABLE.
                if (flags.contains(TargetingFlag.AVAILABLE)) {
                    removeExpFlags(product);
                } else {
                    flags.add(TargetingFlag.UNAVAILABLE);
                }

                flags.addAll(TargetingFlags.parseFlags(readPrefValue(product)));

                final String flagsString = TargetingFlags.flagsToString(flags);
                items.add(product.id + (TextUtils.isEmpty(flagsString) ? "" : flagsString));
            }
            // A single item is used as is; several items are sorted as strings and comma-joined,
            // and no products gives null. For example, IN_APP product p1 with stored "h" gives
            // p1ahv. Adding an unknown-license product p2 with stored "x" makes the result
            // p1ahv,p2wx.
            if (1 == items.size()) {
                result = items.get(0);
            } else {
                Collections.sort(items);
                final StringBuilder prcs = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    prcs.append(i == 0 ? "" : ",").append(items.get(i));
                }
                result = prcs.toString();
            }
        }
        return result;
    }

    private void removeExpFlags(Product2 product) {
        removeFlag(product, TargetingFlag.EXP_CODE_EAC);
        removeFlag(product, TargetingFlag.EXP_CODE_IVS);
        removeFlag(product, TargetingFlag.EXP_CODE_PDAHPC);
    }

    private SharedPreferences getPrefs() {
        return LaunchApplication.getInstance().getSharedPreferences("NEWS_TARGETING", Context.MODE_PRIVATE);
    }

    private Set<TargetingFlag> computeFlags(Product2 product) {
        final Context context = LaunchApplication.getInstance().getApplicationContext();
        final LicenseType licenseType = LicenseType.typeOf(product);
        Set<TargetingFlag> flags = new TreeSet<>();
        // License types without a case here, such as UNKNOWN, give an empty set, which
        // buildTargetingString turns into UNAVAILABLE.
        switch (licenseType) {
            case IN_APP: {
                flags.add(TargetingFlag.BOUGHT_DEFAULT);
                flags.add(TargetingFlag.AVAILABLE);
                break;
            }
            case SERIAL: {
                flags.add(TargetingFlag.CODE_PDAHPC);
                flags.add(TargetingFlag.AVAILABLE);
                break;
            }
            case IVS_SERIAL: {
                // An IVS serial counts as an EAC code when the account manager is the EAC login
                // controller, and as an IVS code otherwise.
                if (AccountManager.getInstance() instanceof EacLoginDialogController) {
                    flags.add(TargetingFlag.CODE_EAC);
                } else {
                    flags.add(TargetingFlag.CODE_IVS);
                }
                flags.add(TargetingFlag.AVAILABLE);
                break;
            }
            case MARKET: {
                // Market products are always AVAILABLE; the local-migration flag is added only
                // when isMarketPurchased reports the product.
                if (LicenseType.isMarketPurchased(context, product)) {
                    flags.add(TargetingFlag.MIGR_STANDALONE_LOCAL);
                }
                flags.add(TargetingFlag.AVAILABLE);
                break;
            }
        }
        return flags;
    }

    private Collection<Product2> collectEntries() {
        final Collection<Product2> entries = new ArrayList<>();
        // The lists are joined in base, catalog, extra order without removing duplicates, so a
        // product in two lists appears twice.
        final ArrayList<Product2> joinedList = new ArrayList<>(AppSettings.current().getBaseProducts());
        joinedList.addAll(AppSettings.current().getCatalogProducts());
        joinedList.addAll(AppSettings.current().getExtraProducts());

        for (Product2 product : joinedList) {
            // Skips paid products whose parent has a known license type. Also skips products
            // with no stored flags and an UNKNOWN license type.
            if ((!product.isFree() && product.getParentEntry() != null && !LicenseType.UNKNOWN.equals(LicenseType.typeOf(product.getParentEntry().getProduct())))
                    || (TextUtils.isEmpty(readPrefValue(product)) && LicenseType.UNKNOWN.equals(LicenseType.typeOf(product)))) {
                continue;
            }
            entries.add(product);
        }
        return entries;
    }

}
