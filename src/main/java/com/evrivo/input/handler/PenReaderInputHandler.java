/*
 * Handwriting input backed by a native pen reader library and by per-language PENREADER items in
 * the current product's catalog. findByLanguage locates the item for a language. The static checks
 * treat an item with a variant as kept in assets and ready, and any other item as ready only when
 * its file exists with the catalog size. execute reloads the dictionary store when the data is
 * ready; otherwise it deletes any partial file and, after the user confirms, downloads the file
 * through a dialog. downloadMissingData instead fetches each supported missing item in the
 * background with a shared HttpDownloader.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.input.PenNative.PenReaderDictData;
import com.input.PenNative.PenReaderSupportedLangsClass;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.AssetHelper;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.DownloadDialogHelper;
import com.torvibex.dictionary.DownloadUtilsDialog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import shdd.android.components.httpdownloader.DownloadRequest;
import shdd.android.components.httpdownloader.HttpDownloader;

public class PenReaderInputHandler implements InputHandler {

    /**
     * Must be a FragmentActivity, because each dialog call casts it to one.
     */
    private final Activity           activity;

    /**
     * Static: one downloader is shared by all calls. The strong reference below keeps it alive
     * while it downloads.
     */
    private static WeakReference<HttpDownloader> downloaderRef;

    private static HttpDownloader downloader;

    private final DictionaryStore dictionaryStore;

    private final DictionaryManager2 dictionaryHolder;

    /**
     * @param activity activity from which call come. Used for UI purposes
     */
    public PenReaderInputHandler(DictionaryStore dictionaryStore,
                                 Activity activity, DictionaryManager2 dictionaryHolder) {
        this.dictionaryStore = dictionaryStore;
        this.activity = activity;
        this.dictionaryHolder = dictionaryHolder;
    }

    /** Returns CatalogItem within {@code product} which contains Pen Reader applicable to {@code language} */
    public static CatalogItem findByLanguage(Product2 product, String language) {
        // Returns the first PENREADER item whose language equals the argument, or null if none
        // does. TextUtils.equals treats two nulls as equal, so a null language matches an item
        // that has no language.
        List<CatalogItem> items = product.getItemsByType(CatalogItem.ProductType.PENREADER);
        for (CatalogItem item : items) {
            if (TextUtils.equals(item.getLanguage(), language)) {
                return item;
            }
        }
        return null;
    }

    /** The pen dictionary of {@code language} for the pad: the item's file, an asset when the item is bundled. */
    public static PenReaderDictData getDictData(String language) {
        final CatalogItem penItem = findByLanguage(LaunchApplication.getCurrentProduct(), language);
        final PenReaderDictData data = new PenReaderDictData();
        // With no matching item, the data has an empty filename and in_assets set to false.
        data.filename = penItem != null ? penItem.getFileName() : "";
        data.in_assets = penItem != null && penItem.getVariant() != null;
        return data;
    }

    /**
     * Retry action for the error dialog. It reopens the download dialog with the same item, file
     * and receiver, so every retry reports to the same callbacks and can itself be retried.
     */
    private Runnable createDownloadRunnable(final CatalogItem item, final File file, final DownloadUtilsDialog.Receiver receiver) {
        return new Runnable() {
            @Override
            public void run() {
                DownloadDialogHelper.showDownloadDialog((FragmentActivity) activity, item.getUrl(),
                        file, item.getSize(), receiver);
            }
        };
    }

    private void startDownload(final CatalogItem item, final File file) {
        DownloadUtilsDialog.Receiver receiver = new DownloadUtilsDialog.Receiver() {
            @Override
            public void onDownloadComplete(String path) {
                DialogFactory.showSingleButtonDialog((FragmentActivity) activity, null,
                        ResourceHelper.getString(R.string.download_penreader_success), true, ResourceHelper.getString(R.string.ok), new Runnable() {
                            @Override public void run() {
                                // The store reloads only after the user confirms the success
                                // dialog.
                                dictionaryStore.reload();
                            }
                        });
            }

            @Override
            public void onDownloadError(String errMessage) {
                String str = errMessage;
                // A null or empty error message is replaced by the network-unavailable text.
                if (TextUtils.isEmpty(errMessage)) {
                    str = ResourceHelper.getString(R.string.cant_start_download_network_unavailable);
                }
                DownloadDialogHelper.showDownloadError((FragmentActivity) activity, createDownloadRunnable(item, file, this), str);
            }
        };
        DownloadDialogHelper.showDownloadDialog((FragmentActivity) activity, item.getUrl(), file, item.getSize(), receiver);
    }

    public static void downloadMissingData(Product2 currentProduct) {
        final LaunchApplication instance = LaunchApplication.getInstance();
        // Does nothing unless the pprsm.dt asset is present.
        if (isPenReaderInstalled(instance)) {
            final List<CatalogItem> penItems = currentProduct.getItemsByType(CatalogItem.ProductType.PENREADER);
            for (CatalogItem item : penItems) {
                boolean languageSupported;
                // The support check calls into the native library. A link error ends the whole
                // loop, so the remaining items are skipped as well.
                try {
                    languageSupported = PenReaderSupportedLangsClass.isLanguageSupported(item.getLanguage());
                } catch (UnsatisfiedLinkError error) {
                    // the native pen reader library is missing
                    return;
                }
                // Only items without a variant are downloaded; items with a variant count as ready
                // without any file check, as in isDataReady.
                if (languageSupported && item.getVariant() == null) {
                    File path = new File(instance.getFilesDir(), item.getFileName());
                    // A file is fetched again when it is absent or its length differs from the
                    // catalog size. For example, a 900-byte partial file for a 1000-byte item is
                    // deleted first.
                    if (!path.exists() || (path.length() != item.getSize())) {
                        path.delete();

                        // After the first creation, the strong static field keeps the downloader
                        // reachable, so the weak reference stays set and later calls reuse the
                        // same instance.
                        if (null == downloaderRef || null == downloaderRef.get()) {
                            downloader = new HttpDownloader(instance,
                                new DownloadManager.NotificationProvider(instance.getApplicationContext()));
                            downloaderRef = new WeakReference<HttpDownloader>(downloader);
                        }
                        final HttpDownloader current = downloaderRef.get();

                        DownloadRequest params = new DownloadRequest();
                        params.url = item.getUrl();
                        params.directory = path.getParentFile();
                        params.fileName = path.getName();
                        params.size = item.getSize();
                        params.showNotification = true;
                        params.extras.put("product", currentProduct);
                        params.extras.put("base", item);
                        params.wifiOnly = false;

                        // isActive keeps a repeated call from starting a second transfer for a
                        // request that is already downloading.
                        if (!current.isActive(params)) {
                            current.start(params);
                        }
                    }
                }
            }
        }
    }

    public static boolean isPenReaderInstalled(Context context) {
        // The pen reader counts as installed exactly when AssetHelper finds the pprsm.dt asset.
        return AssetHelper.findAssetFile(context, "", "pprsm.dt") != null;
    }

    /**
     * A null item is not ready, and an item with a variant is ready without a file check. Any
     * other item is ready only when its file in the app's files directory exists with exactly the
     * catalog size.
     */
    private static boolean isDataReady(CatalogItem penItem) {
        final LaunchApplication instance = LaunchApplication.getInstance();
        if (penItem == null) {
            return false;
        } else if (penItem.getVariant() == null) {
            File path = new File(instance.getFilesDir(), penItem.getFileName());
            if (!path.exists() || (path.length() != penItem.getSize())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLanguageReady(Dictionary dictionary) {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // Uses the ISO code of the first language in the dictionary's current pair.
        final CatalogItem penItem = findByLanguage(product, dictionary.getCurrentLangPair().getFirst().isoCode);
        return isDataReady(penItem);
    }

    /** @return true if pen input is supported for the language of {@code dictionary} */
    public static boolean isLanguageSupported(Dictionary dictionary) {
        final Product2 product = LaunchApplication.getCurrentProduct();
        final String lang = dictionary.getCurrentLangPair().getFirst().isoCode;
        final CatalogItem penItem = findByLanguage(product, lang);
        // Supported means three things: a catalog item for the language, the pprsm.dt asset, and
        // the native library accepting the language. Short-circuiting skips the native call when
        // the asset is missing, and a missing library yields false through the caught
        // UnsatisfiedLinkError.
        if (penItem != null) {
            try {
                return isPenReaderInstalled(LaunchApplication.getInstance()) &&
                        PenReaderSupportedLangsClass.isLanguageSupported(lang);
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void execute(InputSession session) {
        final LaunchApplication application = LaunchApplication.getInstance();
        final Product2 product = LaunchApplication.getCurrentProduct();
        final CatalogItem penItem = findByLanguage(product, dictionaryHolder.getCurrentDictionary().
                getCurrentLangPair().getFirst().isoCode);

        // With no matching item, nothing happens and no action is tracked.
        if (penItem != null) {
            if (isDataReady(penItem)) {
                dictionaryStore.reload();
            } else {
                final File destination = new File(application.getFilesDir(), penItem.getFileName());
                // The partial or stale file is deleted before the confirmation appears, so it is
                // gone even if the user declines the download.
                destination.delete();
                DialogFactory.showRunnableOnlyDialog((FragmentActivity) activity, application.getString(R.string.download_penreader_confirm),
                        new Runnable() {
                            @Override public void run() {
                                startDownload(penItem, destination);
                            }
                        });
            }
            // Tracked whether the data was ready or a download was offered, with the dictionary id
            // unpacked to four characters.
            LaunchApplication.getInstance().getDictionaryEngine().trackAction("INPUT_METHOD_PENREADER",
                    DictionaryUtils.unpackFourChars(dictionaryHolder.getCurrentDictionary().getDictId()));
        }
    }

    @Override
    public boolean isAvailable() {
        final Dictionary dictionary = DictionaryUtils.getActiveDictionary(dictionaryHolder);
        // Checks run in order: an active dictionary, then the asset, then the language check. The
        // language check tests the asset again before it touches the native library.
        return dictionary != null && isPenReaderInstalled(LaunchApplication.getInstance()) && isLanguageSupported(dictionary);
    }

    @Override
    public InputType getInputType() {
        return InputType.PENREADER;
    }

    /**
     * Opens the dictionary store only while pen input is available.
     */
    public void refreshDownloads() {
        if (isAvailable()) {
            dictionaryStore.open();
        }
    }
}
