/*
 * A preference screen of test settings, inflated from R.xml.pref_test_mode in onCreate, where each
 * setup method looks up a preference by key and wires its title, summary or click action. The
 * actions clear a fixed set of test keys and relaunch the screen, consume the in-app purchase of
 * the first catalog product, and write each word list of the current dictionary to a CSV file with
 * a sound flag per word. Others copy output folder paths to the clipboard and list catalog
 * products with their items. Most setup methods do nothing when their key is absent from the XML.
 */
package com.torvibex.dictionary.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.LicenseType;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequenceList;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TestModeActivity;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ListPath;
import com.evrivo.core.LanguageSettings;
import com.evrivo.jni.engine.Native;
import com.evrivo.translation.WebPageSaver;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Test mode setting screen.
 */
public class TestModePrefs extends PreferenceFragment {

    public TestModePrefs() {
    }

    /**
     * Finishes and relaunches the activity so every preference is rebuilt from the stored values
     * as they now stand. With no attached activity it only shows a toast.
     */
    private void reopenScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            TestModeActivity.launch(activity);
        } else
            Toast.makeText(LaunchApplication.getAppContext(),
                    "Oops. Activity is NULL for reopen test Mode screen",
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Static, so other code can read a test flag without this fragment. It reads the app's default
     * SharedPreferences, the store a PreferenceFragment uses by default.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * Appends the test base to the activity title, so title Settings with base beta becomes
     * Settings (test_base="beta"). Does nothing without an activity or when no test base is set.
     */
    private void updateTitle() {
        Activity activity = getActivity();
        String testBase = AppSettings.current().getTestBase();
        if (activity == null || testBase == null)
            return;

        String newTitle = activity.getTitle() + " (test_base=\"" + testBase + "\")";
        activity.setTitle(newTitle);
    }

    private void setupResetPreference() {
        final Preference prefReset = getPreferenceScreen().findPreference("pref_test_mode_reset_defaults");
        if (null != prefReset) {
            prefReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Removing the keys instead of writing values lets each preference fall back
                    // to its default. apply() writes to disk asynchronously, but the in-memory
                    // values change at once, so the relaunched screen already sees the removal.
                    SharedPreferences sharedPref = preference.getSharedPreferences();
                    sharedPref
                            .edit()
                            .remove("KEY_NEWS_DEVEL")
                            .remove("TEST_PURCHASES_DEVEL")
                            .remove("TEST_WEB_PAGE_SAVE")
                            .remove("TEST_MODE_LOG_VERBOSE")
                            .remove("TEST_MODE_SAVE_SOUND_AVAILABLE")
                            .apply();

                    reopenScreen();

                    return true;
                }
            });
        }
    }

    private void setupEngineVersion() {
        Preference preference = getPreferenceScreen().findPreference("pref_test_mode_engine_version");
        if (null != preference) {
            // Engine version 3 with build 12 would show as v3.12.
            preference.setTitle("v" + Native.getEngineVersion() + "." + Native.getEngineBuild());
        }
    }

    private void setupPurchaseConsume() {
        // Read once here; the click handler below uses this captured value rather than a fresh
        // one.
        final boolean disabled = AppSettings.current().isPurchasesDisabled();

        Preference prefItem = getPreferenceScreen().findPreference("TEST_PURCHASES_DEVEL");
        if (prefItem != null) {
            // The purchase test switch can be used only while purchases are enabled.
            prefItem.setEnabled(!disabled);

            // This second key is looked up without a null check, so the XML must contain it
            // whenever TEST_PURCHASES_DEVEL is present.
            getPreferenceScreen().findPreference("pref_test_mode_article_purchases_consume")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            // Consumption is tried only when purchases are disabled, and only for
                            // the first catalog product when its license type is IN_APP. In every
                            // other case a toast says why nothing happened.
                            if (disabled) {
                                final Product2 product = (Product2) AppSettings.current().getProducts().get(0);
                                if (LicenseType.typeOf(product) == LicenseType.IN_APP) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        // The product id is passed as a one-element ArrayList, and
                                        // the activity is finished right after the request.
                                        ProductRegistry.getInstance().consumePurchases(activity, new ArrayList<String>(Collections.singleton(product.productId)));
                                        Toast.makeText(preference.getContext(), "Consuming purchase", Toast.LENGTH_LONG).show();
                                        activity.finish();
                                    } else
                                        Toast.makeText(preference.getContext(), "Oops. Activity is NULL for consume operation", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(preference.getContext(), "Product is not bought.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(preference.getContext(), "Nope.", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
        }
    }

    private void setupSoundExport() {
        AppSettings.current().isPurchasesDisabled();
        if (getPreferenceScreen().findPreference("TEST_MODE_SAVE_SOUND_AVAILABLE") != null) {
            getPreferenceScreen().findPreference("TEST_MODE_SAVE_SOUND_AVAILABLE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Uses the session's current dictionary and the current product. The export
                    // runs only for an IN_APP product that needs no download.
                    Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
                    Product2 obtainedProduct = LaunchApplication.getCurrentProduct();

                    if (LicenseType.typeOf(obtainedProduct) != LicenseType.IN_APP) {
                        Toast.makeText(preference.getContext(), "Product is not bought.", Toast.LENGTH_LONG).show();
                    } else {
                        if (obtainedProduct.needsDownload()) {
                            Toast.makeText(preference.getContext(), "Download sound base.", Toast.LENGTH_LONG).show();
                        } else {
                            // Captured before the loop's selectList calls change the selected
                            // list, and restored after the loop.
                            ListPath listPath = ListPath.create(dictionary);
                            for (int listId : dictionary.getDictManager().getDictionaryIndexes()) {
                                dictionary.selectList(listId);
                                // Each file goes to the first storage volume and is named unpacked
                                // dict id, version, then the from and to language codes of the
                                // list, with language ids byte-swapped before lookup. Only
                                // FileNotFoundException is caught: the failure is toasted and the
                                // loop moves on to the next list.
                                try {
                                    // one CSV file per word list: a row per word with a sound flag
                                    PrintWriter p = new PrintWriter(new OutputStreamWriter(
                                            new FileOutputStream(StorageVolumes.getAllVolumes(null).getFirst().path + "/" + DictionaryUtils.unpackFourChars(dictionary.getDictId()) + "-" + dictionary.version + "_" +
                                                    LanguageSettings.fromId(DictionaryUtils.swapByteOrder(dictionary.getListInfo(listId).getLanguageFrom())).getCode() + "-" +
                                                    LanguageSettings.fromId(DictionaryUtils.swapByteOrder(dictionary.getListInfo(listId).getLanguageTo())).getCode() + ".csv")));

                                    // Each word index gets one row: every visible variant followed
                                    // by a semicolon, then 1 if lookupWordItem returns an item
                                    // whose index is not -1, else 0. A word with two variants a
                                    // and b and a found item gives a;b;1;
                                    for (int i = 0; i < dictionary.getCurrentListSize(); i++) {
                                        for (int j = 0; j < dictionary.getEngine().getVisibleVariantCount(false); j++) {
                                            p.append(dictionary.getEngine().getWordByIndex(i, j)).append(";");
                                        }
                                        p.append(dictionary.lookupWordItem(null, i, true).getIndex() != -1 ? "1" : "0").append(";");
                                        p.println();
                                    }
                                    p.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    Toast.makeText(preference.getContext(), "Error save file.", Toast.LENGTH_LONG).show();
                                }
                            }
                            // Complete is shown after all lists, even if some files failed.
                            // setupOutputPath runs only here, so the path preference gets its
                            // title, summary and click action only after an export.
                            Toast.makeText(preference.getContext(), "Complete.", Toast.LENGTH_LONG).show();
                            listPath.restore();
                            setupOutputPath();
                        }
                    }

                    return true;
                }
            });
        }
    }

    private void setupOutputPath() {
        Preference preference = getPreferenceScreen().findPreference("pref_test_mode_sound_path");
        if (null != preference) {
            preference.setTitle("Output folder path (click to copy)");

            // The path is captured once, and each click copies this same value.
            final String path = StorageVolumes.getAllVolumes(null).getFirst().path;
            preference.setSummary(path);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ClipboardManager android = (ClipboardManager) preference.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (android != null) {
                        android.setPrimaryClip(ClipData.newPlainText("path", path));
                        Toast.makeText(preference.getContext(), "Path copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * getCanonicalPath can throw IOException. In that case the error is only logged and the
     * preference keeps its XML summary.
     */
    private void setupZipPath() {
        try {
            Preference preference = getPreferenceScreen().findPreference("pref_test_mode_article_zip_path");
            if (null != preference) {
                // Shows the parent of WebPageSaver's temp directory, not the temp directory
                // itself.
                final String path = WebPageSaver.getTmpDirectory().getParentFile().getCanonicalPath();
                preference.setSummary(path);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ClipboardManager android = (ClipboardManager) preference.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (android != null) {
                            android.setPrimaryClip(ClipData.newPlainText("path", path));
                            Toast.makeText(preference.getContext(), "Path copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setupProductDatabases() {
        Preference preference = getPreferenceScreen().findPreference("pref_test_mode_show_product_databases");
        if (null != preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showProductDatabaseList();
                    return true;
                }
            });
        }
    }

    private void showProductDatabaseList() {
        // The list dialog is created with an ActionBarActivity, so nothing happens under any other
        // host or when detached.
        if (getActivity() == null || !(getActivity() instanceof ActionBarActivity)) {
            return;
        }

        final ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        final List<CharSequence> productLabels = ProductListBuilder.buildProductLabels(ProductListBuilder.buildProductOrder());

        CommonDialogCharSequenceList.create(
                actionBarActivity,
                productLabels,
                DialogTag.TEST_MODE_PRODUCT_DATABASE_LIST,
                null);
    }

    /**
     * Builds the flat text lines shown in the product database dialog.
     */
    private static class ProductListBuilder {

        /**
         * Returns the catalog products with the current one moved to the front. For catalog A, B,
         * C with current product B, the order is B, A, C. A current product missing from the
         * catalog is still inserted first.
         */
        private static LinkedList<Product2> buildProductOrder() {
            final List<Product2> catalogProducts = AppSettings.current().getProducts();
            LinkedList<Product2> products = new LinkedList<>(catalogProducts);
            final Product2 currentProduct = LaunchApplication.getCurrentProduct();
            if (currentProduct != null) {
                products.remove(currentProduct);
                products.add(0, currentProduct);
            }
            return products;
        }

        /**
         * For each product, emits a title line and then, for each non-demo item, up to three
         * indented lines: type, id and version; language; from and to languages. Each line is
         * built in its own try, so a field that throws drops only that line. An empty or null
         * version adds nothing after the id; any other version adds ", v" and the version.
         */
        private static List<CharSequence> buildProductLabels(LinkedList<Product2> products) {
            List<CharSequence> productLabels = new ArrayList<>();

            for (final Product2 product : products) {
                productLabels.add(product.getTitle());
                for (final CatalogItem item : product.getAllItems()) {
                    if (item.isDemo()) {
                        continue;
                    }

                    try {
                        String version = item.getVersion();
                        if (TextUtils.isEmpty(version)) {
                            version = "";
                        } else {
                            version = ", v" + item.getVersion();
                        }
                        String typeAndVersion = "     " + item.getType().toString() + " " + item.getId() + version;
                        productLabels.add(typeAndVersion);
                    } catch (Exception e) {
                        // ignore
                    }

                    try {
                        productLabels.add("          " + item.getLanguage());
                    } catch (Exception e) {
                        // ignore
                    }

                    try {
                        String listLine = "          " + item.getFromLang() + " - " + item.getToLang();
                        productLabels.add(listLine);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            return productLabels;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the setup calls, because each one looks its
        // preference up on this screen.
        addPreferencesFromResource(R.xml.pref_test_mode);
        setupResetPreference();
        setupEngineVersion();
        setupPurchaseConsume();
        setupZipPath();
        setupProductDatabases();
        setupSoundExport();
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reloads Utils.Debug's verbose setting from the app context each time the screen is
        // paused, after any edits made here.
        Utils.Debug.loadVerboseSetting(LaunchApplication.getAppContext());
    }
}
