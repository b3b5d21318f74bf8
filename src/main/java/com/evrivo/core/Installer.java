package com.evrivo.core;

import android.content.Context;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.List;

/**
 * Opens the current product's dictionary base in the five engines and builds the
 * DictionaryManager over them.
 */
public class Installer {

    public enum OpenResult {
        ERROR_NO,
        /** No current product, no bundled or downloaded base, or the engine could not open it. */
        ERROR_OPEN
    }

    private final Context context;
    private DictionaryManager dictionaryManager;

    public Installer(Context context) {
        this.context = context;
    }

    public OpenResult open() {
        Product2 product = LaunchApplication.getCurrentProduct();
        if (product == null) {
            return OpenResult.ERROR_OPEN;
        }
        // primary, second, translation, search, flashcard
        JNIEngine[] engines = new JNIEngine[5];
        try {
            for (int i = 0; i < engines.length; i++) {
                engines[i] = new JNIEngine();
                if (!openEngine(context, product, true, null, engines[i])) {
                    closeAll(engines);
                    return OpenResult.ERROR_OPEN;
                }
            }
        } catch (Exception e) {
            closeAll(engines);
            return OpenResult.ERROR_OPEN;
        }
        AppSettings settings = new AppSettings(context, product);
        settings.load();
        dictionaryManager = new DictionaryManager(context, engines[0], engines[1], engines[2], engines[3], engines[4], settings);
        return OpenResult.ERROR_NO;
    }

    public DictionaryManager getDictionaryManager() {
        return dictionaryManager;
    }

    private static void closeAll(JNIEngine[] engines) {
        for (JNIEngine engine : engines) {
            if (engine != null && engine.isOpened()) {
                engine.close();
            }
        }
    }

    /**
     * The dictionary base item of the product for the current access mode: the one with baseId, or
     * the first when baseId is null; null when there is none.
     */
    private static CatalogItem findBase(Product2 product, String baseId) {
        List<CatalogItem> items = product.getItemsOf(LaunchApplication.getCurrentBase(),
                new CatalogItem.ProductType[]{CatalogItem.ProductType.DICT});
        if (items != null) {
            for (CatalogItem item : items) {
                if (baseId == null || baseId.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Opens the product's dictionary base in engine: the range bundled in the app when there is
     * one, else the downloaded file. With checkSize a download whose length differs from the
     * catalogue size is not opened. Returns false when there is no base to open; an engine error
     * is thrown.
     */
    public static boolean openEngine(Context context, Product2 product, boolean checkSize, String baseId,
                                     JNIEngine engine) throws Exception {
        CatalogItem base = findBase(product, baseId);
        if (base == null) {
            return false;
        }
        if (CatalogItem.hasAsset(context, base)) {
            engine.openDictionary(new File(DeviceUtils.getPackagePath(context)).getAbsolutePath(),
                    CatalogItem.getAssetOffset(context, base), CatalogItem.getAssetLength(context, base));
            return true;
        }
        if (DownloadManager.DownloadState.DOWNLOADED != DownloadManager.getInstance().getDownloadState(product, base)) {
            return false;
        }
        File file = new File(DownloadManager.getInstance().getFileInfo(base).path);
        if (!file.isFile() || (checkSize && file.length() != base.getSize())) {
            return false;
        }
        engine.openDictionary(file.getAbsolutePath(), 0L, 0L);
        return true;
    }

    /**
     * The product's dictionary base opened in a new engine, without morphology; null when it has
     * none or it cannot be opened. The caller closes it.
     */
    public static Dictionary openDictionary(Context context, Product2 product) {
        JNIEngine engine = new JNIEngine();
        try {
            return openEngine(context, product, true, null, engine) ? new Dictionary(context, engine) : null;
        } catch (Exception e) {
            engine.close();
            return null;
        }
    }

    /**
     * A predefined product brings its dictionary base bundled in the app.
     */
    public static boolean isPredefinedProduct(Product2 product) {
        CatalogItem base = findBase(product, null);
        return base != null && CatalogItem.hasAsset(LaunchApplication.getInstance(), base);
    }
}
