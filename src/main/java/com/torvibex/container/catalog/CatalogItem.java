/*
 * Turns a product's catalogue JSON into typed downloadable items and derives the names and
 * locations used to fetch or find each one. parseAll walks the top-level entries, and parseByName
 * expands "penreader" into one item per nested key while sending every other name to createItem.
 * createItem maps the name to a subclass and throws IllegalArgumentException for a name it does
 * not know. The shared constructor reads id, url, size and version, and subclasses add language
 * fields and override getVariant, getLanguage or getFileName. The static asset helpers find a
 * packaged archive by variant and archive name.
 */
package com.torvibex.container.catalog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.torvibex.container.StorageVolumes;
import com.torvibex.container.layout.AssetHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.LanguageSettings;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class CatalogItem implements Serializable {
    public enum ProductType {
        DICT,
        PICT,
        SOUND,
        WORDFORM,
        GAME,
        MORPHO,
        PENREADER,
    }

    private final String id;
    private final ProductType type;
    private final String url;
    private final long size;
    private final String version;
    private final boolean demo;

    /**
     * The id comes from "prc_id", then "sdc_id", then null, and url prefers "url" over
     * "short_url". A missing size reads as 0 and a missing version as an empty string, so
     * getFileName would give, for example, "x1_.sdc".
     */
    private CatalogItem(
            JSONObject json,
            ProductType type,
            boolean demo
    ) {
        id = json.optString("prc_id", json.optString("sdc_id", null));
        url = json.optString("url", json.optString("short_url"));
        size = json.optLong("size");
        version = json.optString("version");
        this.type = type;
        this.demo = demo;
    }

    static List<CatalogItem> parseAll(
            final Product2 p,
            JSONObject json
    ) {
        // Each entry's value is fetched by its name from the object handed to the callback. The
        // collected items are returned read-only.
        final List<CatalogItem> items = new ArrayList<>();
        JsonUtils.forEachEntry(json, new JsonUtils.JsonEntryCallback() {
            @Override
            public void onEntry(
                    String name,
                    JSONObject entry
            ) {
                items.addAll(parseByName(p, name, entry.optJSONObject(name)));
            }
        });
        return Collections.unmodifiableList(items);
    }

    private static List<CatalogItem> parseByName(
            Product2 p,
            String name,
            JSONObject value
    ) {
        // Although default is written first, Java still picks the "penreader" case for that name.
        // Every other name yields exactly one item.
        switch (name) {
            default:
                return Collections.singletonList(createItem(p, name, value));
            case "penreader":
                final List<CatalogItem> items = new ArrayList<>();
                JsonUtils.forEachEntry(value, new JsonUtils.JsonEntryCallback() {
                    @Override
                    public void onEntry(
                            String name,
                            JSONObject value
                    ) {
                        // Each nested key becomes a pen reader item whose language is that key.
                        items.add(new PenreaderItem(name, value.optJSONObject(name)));
                    }
                });
                return items;
        }
    }

    private static CatalogItem createItem(
            Product2 p,
            String name,
            JSONObject value
    ) {
        // The name is first mapped to an index, and the index then picks the constructor. The
        // value -1 marks a name with no case.
        int i = -1;
        final CatalogItem item;

        switch (name) {
            case "demo_dict":
                i = 1;
                break;

            case "dict":
                i = 0;
                break;

            case "demo_sound_1":
                i = 8;
                break;

            case "demo_sound_2":
                i = 9;
                break;

            case "demo_sound_3":
                i = 10;
                break;

            case "demo_sound_4":
                i = 11;
                break;

            case "sound_1":
                i = 4;
                break;

            case "sound_2":
                i = 5;
                break;

            case "sound_3":
                i = 6;
                break;

            case "sound_4":
                i = 7;
                break;

            case "wordform_1":
                i = 12;
                break;

            case "wordform_2":
                i = 13;
                break;

            case "game_1":
                i = 14;
                break;

            case "game_2":
                i = 15;
                break;

            case "game_3":
                i = 16;
                break;

            case "game_4":
                i = 17;
                break;

            case "game_5":
                i = 18;
                break;

            case "game_6":
                i = 19;
                break;

            case "morpho_1":
                i = 20;
                break;

            case "morpho_2":
                i = 21;
                break;

            case "morpho_3":
                i = 22;
                break;

            case "morpho_4":
                i = 23;
                break;

            case "morpho_5":
                i = 24;
                break;

            case "demo_pict":
                i = 3;
                break;

            case "pict":
                i = 2;
                break;

        }

        // Cases fall through in groups: 4 to 7 give a full SoundItem, 8 to 11 a demo SoundItem, 12
        // and 13 a WordformItem, 14 to 19 a GameItem and 20 to 24 a MorphoItem. For example,
        // "demo_sound_2" maps to 9 and so to a demo SoundItem. An unknown name keeps -1 and
        // throws, which also keeps item assigned on every path that returns.
        switch (i) {
            default: throw new IllegalArgumentException();
            case 0:item = new DictItem(p, value, false); break;
            case 1: item = new DictItem(p, value, true); break;
            case 2: item = new PictItem(value, false); break;
            case 3: item = new PictItem(value, true); break;
            case 4:
            case 5: case 6:

            case 7: item = new SoundItem(value, false); break;
            case 8:
            case 9: case 10:
            case 11: item = new SoundItem(value, true); break;
            case 12:
            case 13: item = new WordformItem(p, value); break;
            case 14: case 15: case 16:
            case 17: case 18: case 19: item = new GameItem(value); break;
            case 20: case 21: case 22:
            case 23: case 24: item = new MorphoItem(value); break;
        }

        return item;
    }

    /**
     * True when AssetHelper finds an archive for the item's variant and archive name. Check this
     * before using the offset and length helpers.
     */
    public static boolean hasAsset(Context ctx, CatalogItem item) {
        return AssetHelper.findAssetFile(ctx, item.getVariant(), item.getArchiveName()) != null;
    }

    public static long getAssetOffset(Context ctx, CatalogItem item) {
        // The descriptor is closed in finally whatever happens. Any exception, including a missing
        // asset, is rethrown as an unchecked IllegalStateException.
        try {
            AssetFileDescriptor fd = ctx.getAssets().openFd(
                    AssetHelper.findAssetFile(ctx, item.getVariant(), item.getArchiveName()));
            try {
                return fd.getStartOffset();
            } finally {
                fd.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getAssetLength(Context ctx, CatalogItem item) {
        try {
            AssetFileDescriptor fd = ctx.getAssets().openFd(
                    AssetHelper.findAssetFile(ctx, item.getVariant(), item.getArchiveName()));
            try {
                long length = fd.getLength();
                // An unknown length is reported as 0.
                return length == AssetFileDescriptor.UNKNOWN_LENGTH ? 0 : length;
            } finally {
                fd.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * File.length is 0 for an absent file, so a missing download reports the full size; size 1000
     * with 400 bytes on disk gives 600. A file larger than size gives a negative value.
     */
    public long getMissingBytes(StorageVolumes.StorageVolume volume) {
        return getSize() - new File(volume.path, getFileName()).length();
    }

    public ProductType getType() {
        return type;
    }

    public boolean matchesLanguage(String language) {
        // Relies on getLanguage, so this throws IllegalArgumentException for dictionary and
        // picture items, which do not override it.
        return TextUtils.equals(language, LanguageSettings.forLanguage(getLanguage()).languageCode);
    }

    public boolean isOfType(ProductType... types) {
        boolean match = false;
        // True if the item's type equals any argument. With no arguments the result is false.
        for (ProductType item : types) {
            match |= type == item;
        }
        return match;
    }

    public boolean isDemo() {
        return demo;
    }

    public String getArchiveName() {
        // Unlike getFileName, this leaves out the version and the demo suffix: id "x1" gives
        // "x1.sdc".
        return getId() + ".sdc";
    }

    public String getId() {
        return id;
    }

    /** A relative URL of the catalogue is read against the server URL setting. */
    public String getUrl() {
        return AppSettings.resolveUrl(url);
    }

    public long getSize() {
        return size;
    }
    public String getFileName() {
        // Joins id and version with underscores and adds "_demo" for demo items, so id "x1" with
        // version "3" gives "x1_3.sdc" or "x1_3_demo.sdc". Locale.US keeps the format independent
        // of the device locale.
        return demo
                ? String.format(Locale.US, "%s_%s_demo.sdc", id, version)
                : String.format(Locale.US, "%s_%s.sdc", id, version);
    }

    public String getVersion() {
        return version;
    }

    public String getLanguage() {
        // Only subclasses that carry a language override this, so the base item throws.
        throw new IllegalArgumentException();
    }

    public String getFromLang() {
        // Only DictItem overrides this method and getToLang.
        throw new IllegalArgumentException();
    }

    public String getToLang() {
        throw new IllegalArgumentException();
    }

    public String getVariant() {
        // Subclasses replace this: word forms and full dictionaries use "full", morphology items
        // use "morpho", and pen readers use an empty string or null. Pictures, sounds and games
        // keep this default.
        return demo ? "demo" : "";
    }

    private static class SoundItem
            extends CatalogItem {
        /**
         * Resolved lazily from rawLang. Because rawLang is transient, a deserialized item that had
         * not resolved its language yet passes null to resolveSoundLanguage.
         */
        private String language;
        private transient String rawLang;

        private SoundItem(
                JSONObject json,
                boolean demo
        ) {
            super(json, ProductType.SOUND, demo);
            this.rawLang = json.optString("lang");
        }

        @Override
        public String getLanguage() {
            if (this.language == null) {
                this.language = BrandSpecs.getInstance().resolveSoundLanguage(this.rawLang, getId());
                // The raw value is dropped once language holds the result.
                this.rawLang = null;
            }
            return this.language;
        }
    }

    private static class WordformItem
            extends CatalogItem {
        private final String toLang;

        private WordformItem(
                Product2 product,
                JSONObject json
        ) {
            super(json, ProductType.WORDFORM, false);
            this.toLang = json.optString("to_lang");
        }

        @Override
        public String getLanguage() {
            return this.toLang;
        }

        @Override
        public String getVariant() {
            return "full";
        }
    }

    private static class PenreaderItem
            extends CatalogItem {
        private final String name;
        private final String fileName;
        private final boolean inAssets;

        private PenreaderItem(
                String name,
                JSONObject json
        ) {
            super(json, ProductType.PENREADER, false);
            this.name = name;
            this.fileName = json.optString("file_name");
            this.inAssets = json.optBoolean("in_assets", false);
        }

        @Override
        public String getFileName() {
            // Pen readers take their file name from "file_name" instead of building it from id and
            // version.
            return this.fileName;
        }

        @Override
        public String getLanguage() {
            return this.name;
        }

        @Override
        public String getVariant() {
            // Null, not an empty variant, when the file is not in the app's assets.
            return this.inAssets ? "" : null;
        }
    }

    private static class PictItem
            extends CatalogItem {
        private PictItem(
                JSONObject json,
                boolean demo
        ) {
            super(json, ProductType.PICT, demo);
        }
    }

    private static class MorphoItem
            extends CatalogItem {
        private final String lang;

        private MorphoItem(JSONObject json) {
            super(json, ProductType.MORPHO, false);
            this.lang = json.optString("lang");
        }

        @Override
        public String getLanguage() {
            return this.lang;
        }

        @Override
        public String getVariant() {
            return "morpho";
        }
    }

    private static class GameItem
            extends CatalogItem {
        private final String toLang;

        private GameItem(JSONObject json) {
            super(json, ProductType.GAME, false);
            this.toLang = json.optString("to_lang");
        }

        @Override
        public String getLanguage() {
            return this.toLang;
        }
    }

    private static class DictItem
            extends CatalogItem {
        private final String toLang;
        private final String fromLang;

        private DictItem(
                Product2 product,
                JSONObject json,
                boolean demo
        ) {
            super(json, ProductType.DICT, demo);
            this.toLang = json.optString("to_lang");
            this.fromLang = json.optString("from_lang");
        }

        @Override
        public String getFromLang() {
            return this.fromLang;
        }

        @Override
        public String getToLang() {
            return this.toLang;
        }

        @Override
        public String getVariant() {
            // Demo dictionaries keep the base "demo" variant, and full ones use "full".
            return isDemo() ? super.getVariant() : "full";
        }
    }

}
