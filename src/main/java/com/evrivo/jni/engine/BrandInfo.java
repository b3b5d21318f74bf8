package com.evrivo.jni.engine;

/**
 * Brand of a dictionary base as the engine reports it.
 */
public final class BrandInfo {

    /**
     * The ordinal is the engine's brand code, so the order must follow the engine codes and the
     * R.array.brand_names entries.
     */
    public enum Brand {
        eBrand_Unknown,
        eBrand_PONS
    }

    private BrandInfo() {
    }
}
