package com.evrivo.core;

import java.io.InputStream;

/**
 * A source of media (pictures) addressed by a text key.
 */
public interface MetadataSource {
    /**
     * Returns null when the source has nothing under the key.
     */
    InputStream openStream(String key);

    String getMimeType();

    boolean isCached();
}
