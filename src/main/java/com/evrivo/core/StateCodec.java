package com.evrivo.core;

import android.util.Base64;

/**
 * Stores opaque engine state bytes as text in preferences and Bundles.
 */
public final class StateCodec {

    private StateCodec() {
    }

    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Gives null for null or malformed text.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
