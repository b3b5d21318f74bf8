/*
 * Serves metadata blobs from a dictionary file region opened in its own JNIEngine. openStream
 * parses a key, readMetadata looks up the key's word in the key's list and reads the picture block
 * attached to it, and markup data is saved as an .svg file and rasterized before it is returned.
 * All engine access runs under a lock on the engine, since a lookup switches the engine's current
 * list and catalog state.
 */
package com.evrivo.core;

import android.text.TextUtils;

import com.torvibex.container.Utils;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.translation.WebPageSaver;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class MetadataResource implements MetadataSource {
    private final JNIEngine engine;
    private final String name;

    private MetadataResource(final JNIEngine engine, final String name) {
        this.engine = engine;
        this.name = name;
    }

    /**
     * Opens the given byte range of the file; on any failure the stack trace is printed, the
     * engine is closed and null is returned, so callers must check for null.
     */
    public static MetadataResource open(final String name, final File file, final long offset, final long size) {
        final JNIEngine engine = new JNIEngine();
        try {
            engine.openDictionary(file.getAbsolutePath(), offset, size);
        } catch (final Exception e) {
            e.printStackTrace();
            engine.close();
            return null;
        }
        return new MetadataResource(engine, name);
    }

    private byte[] readBlock(final int articleIndex) {
        synchronized (engine) {
            return engine.getWordPicture(articleIndex, -1);
        }
    }

    @Override
    public InputStream openStream(final String key) {
        final byte[] bytes = readMetadata(TMetadataExtKey.parse(key));
        return bytes != null ? new ByteArrayInputStream(bytes) : null;
    }

    @Override
    public String getMimeType() {
        return "image/jpg";
    }

    public byte[] readMetadata(final TMetadataExtKey key) {
        byte[] result = null;

        int blockIndex;
        synchronized (engine) {
            engine.setCurrentWordList(key.listIndex);
            engine.resetCatalog();
            final int articleIndex = engine.getMostSimilarWordByText(key.word);
            if (articleIndex < 0) {
                return result;
            }

            final int variantIndex = engine.getRealVariantIndexByTypeVariant(0);
            if (variantIndex == -1){
                return result;
            }
            // Only an entry whose headword at the first variant type equals the key's word yields
            // data; a near match returns null.
            if(!TextUtils.equals(key.word, engine.getWordByIndex(articleIndex, variantIndex))) {
                return result;
            }

            // A negative picture index ends the lookup with null.
            blockIndex = engine.getCurrentWordPictureIndex();
            if (blockIndex < 0) {
                return result;
            }
            result = readBlock(blockIndex);
        }

        // SVG conversion runs outside the lock, as it no longer touches the engine.
        if (Utils.isMarkupData(result)) {
            WebPageSaver.saveFile(key.getId() + ".svg", result);
            result = Dictionary.rasterizeSvg(result, 0, 0);
        }

        return result;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    public void close() {
        engine.close();
    }
}
