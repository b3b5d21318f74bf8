package com.evrivo.core;

import android.net.Uri;

import com.evrivo.jni.engine.TMetadataExtKey;

/**
 * Builds the local URLs under which PictureCache serves the pictures of one media source.
 */
public class MediaUrlBuilder {
    private final int sourceIndex;

    private MediaUrlBuilder(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    /**
     * A null source stands for the default picture source of PictureCache.
     */
    public static MediaUrlBuilder forSource(MetadataSource source) {
        return new MediaUrlBuilder(PictureCache.register(source));
    }

    private Uri build(String key) {
        return Uri.parse("http://localhost:" + PictureCache.getPort() + "/" + sourceIndex + "/" + key);
    }

    public Uri buildUrl(TMetadataExtKey key) {
        return build(key.getKey());
    }

    /**
     * URL of a dictionary picture, keyed "&lt;picture&gt;_&lt;width&gt;_&lt;height&gt;".
     */
    public Uri buildImageUrl(CharSequence picture, int width, int height) {
        return build(picture + "_" + width + "_" + height);
    }
}
