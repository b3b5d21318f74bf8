/*
 * Collects the morphology modules of the current product and keeps one Source per catalogue item
 * that opens. Each module is opened from the package asset if the item is bundled, otherwise from
 * its downloaded file. load() first releases the previous set and then links the first Source to
 * the next two. A Source's search asks the dictionary's engine for word forms under a lock on that
 * engine, keeps the base forms, and builds an ArticleEntry from their positions in the
 * dictionary's current list.
 */
package com.evrivo.core;

import android.content.Context;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.errors.TextProvider;
import com.evrivo.morphology.MorphologyInfo;
import com.evrivo.morphology.jni.Native;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The morphology sources of a product: one per MORPHO catalogue item (bundled or downloaded). The
 * first becomes the main source, the second its secondary, a further one the alternative.
 */
public class AppSettings {
    private final Context context;
    private final Product2 product;
    /**
     * Sources in catalogue order; items whose module or language cannot be resolved are left out.
     */
    private final List<Source> sources = new ArrayList<Source>();
    private Source config;

    public AppSettings(Context context, Product2 product) {
        this.context = context;
        this.product = product;
    }

    public void load() {
        // Releasing first keeps repeated loads from piling up sources, and marks every earlier
        // Source as no longer active.
        release();
        List<CatalogItem> items = product.getItemsOf(LaunchApplication.getCurrentBase(),
                new CatalogItem.ProductType[]{CatalogItem.ProductType.MORPHO});
        if (items != null) {
            for (CatalogItem item : items) {
                Native module = openModule(item);
                LanguageSettings language = LanguageSettings.fromCode(item.getLanguage());
                // A skipped item shifts the rest down: if the first item's module fails to open,
                // the second item becomes the main source.
                if (module != null && language != null) {
                    sources.add(new Source(language, module));
                }
            }
        }
        if (!sources.isEmpty()) {
            config = sources.get(0);
            if (sources.size() > 1) {
                config.secondary = sources.get(1);
            }
            // Only the third source is linked as the alternative; any fourth source stays in the
            // list but is not reachable from config.
            if (sources.size() > 2) {
                config.alternative = sources.get(2);
            }
        }
    }

    private Native openModule(CatalogItem item) {
        // A bundled asset takes priority and is read from inside the package file at the item's
        // offset and length.
        if (CatalogItem.hasAsset(context, item)) {
            return Native.open(new File(DeviceUtils.getPackagePath(context)), CatalogItem.getAssetOffset(context, item),
                    CatalogItem.getAssetLength(context, item));
        }
        if (DownloadManager.DownloadState.DOWNLOADED == DownloadManager.getInstance().getDownloadState(product, item)) {
            File file = new File(DownloadManager.getInstance().getFileInfo(item).path);
            // A downloaded file is used only if its length equals the catalogue size, so a file
            // whose size differs gives null.
            if (file.length() == item.getSize()) {
                return Native.open(file, 0L, 0L);
            }
        }
        return null;
    }

    /**
     * The main source; null when the product has no morphology.
     */
    public Source getConfig() {
        return config;
    }

    public void release() {
        for (Source source : sources) {
            // Holders of a released Source can detect the release through isActive(), since the
            // list itself is cleared.
            source.active = false;
        }
        sources.clear();
        config = null;
    }

    /**
     * Builds the article entry of word: its exact and nearest position in the dictionary's current
     * list and the positions of the given base forms found there.
     */
    public static ArticleEntry createArticle(String word, Dictionary dictionary, MorphologyInfo[] morphology,
                                             boolean forward) {
        int exact = dictionary.findWordPosition(word);
        int nearest = dictionary.getWordByText(word);
        // When there is no exact match (-1), the entry falls back to the nearest position: exact
        // -1 and nearest 42 give an entry at 42 with hasExactMatch false.
        ArticleEntry entry = new ArticleEntry(word, exact != -1 ? exact : nearest, forward);
        entry.hasExactMatch = exact != -1;
        entry.exactIndex = exact;
        entry.nearestIndex = nearest;
        entry.morphology = morphology;
        List<ArticleEntry.MorphoForm> forms = new ArrayList<ArticleEntry.MorphoForm>();
        if (morphology != null) {
            for (MorphologyInfo info : morphology) {
                // Base forms not found in the list are skipped, so morphoForms can be shorter than
                // morphology.
                int index = dictionary.findWordByPair(info.baseForm, null, true);
                if (index >= 0) {
                    forms.add(new ArticleEntry.MorphoForm(index));
                }
            }
        }
        entry.morphoForms = forms.toArray(new ArticleEntry.MorphoForm[forms.size()]);
        return entry;
    }

    /**
     * Base forms (tag 0) of a form list of pairs (String form, Short tag).
     */
    static MorphologyInfo[] toBaseForms(Object[] forms) {
        List<MorphologyInfo> result = new ArrayList<MorphologyInfo>();
        if (forms != null) {
            // Reads the array in pairs; a trailing unpaired element is ignored. For example,
            // {"went", (short) 3, "go", (short) 0} yields one info for "go". A tag that is not a
            // Short, or an empty form, is skipped.
            for (int i = 0; i + 1 < forms.length; i += 2) {
                if (forms[i] instanceof String && forms[i + 1] instanceof Short && ((Short) forms[i + 1]).shortValue() == 0
                        && ((String) forms[i]).length() > 0) {
                    MorphologyInfo info = new MorphologyInfo();
                    info.baseForm = (String) forms[i];
                    info.grammarTags = new String[]{""};
                    result.add(info);
                }
            }
        }
        return result.toArray(new MorphologyInfo[result.size()]);
    }

    /**
     * One morphology module for one language.
     */
    public static class Source {
        private final Data data;
        private boolean active = true;
        private Source secondary;
        private Source alternative;

        Source(LanguageSettings language, Native module) {
            data = new Data(language, module);
        }

        public boolean isActive() {
            return active;
        }

        public Source getAlternative() {
            return alternative;
        }

        public Source getSecondary() {
            return secondary;
        }

        public Data getData() {
            return data;
        }

        /**
         * Looks headword up in the dictionary's current list, with the base forms the module finds
         * for it.
         */
        public ArticleEntry search(String headword, Dictionary dictionary, boolean translationSearch) {
            JNIEngine engine = dictionary.getEngine();
            Object[] forms;
            // The lock on the shared engine serialises native form lookups from different threads.
            synchronized (engine) {
                forms = engine.getWordFormsInternalMorpho(headword, data.getNative());
            }
            return createArticle(headword, dictionary, toBaseForms(forms), translationSearch);
        }
    }

    /**
     * The module and the texts describing it.
     */
    public static class Data implements TextProvider {
        private final LanguageSettings language;
        private final Native module;

        Data(LanguageSettings language, Native module) {
            this.language = language;
            this.module = module;
        }

        public Native getNative() {
            return module;
        }

        public TextProvider getTextProvider() {
            return this;
        }

        /**
         * The module's language, in the byte order of the engine list headers.
         */
        @Override
        public int getOffset() {
            // The language id is swapped in byte order to match the engine's list headers.
            return DictionaryUtils.swapByteOrder(language.getId());
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * Type 0 is the module title: the name of its language.
         */
        @Override
        public String getText(int languageId, int type) {
            // The only text type is 0, matching getCount() of 1; every other type returns null.
            return type == 0 ? language.getName() : null;
        }
    }
}
