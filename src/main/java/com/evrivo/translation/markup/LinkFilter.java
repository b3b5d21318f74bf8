package com.evrivo.translation.markup;

import android.net.Uri;

/**
 * Which web links of an article can be opened.
 */
public class LinkFilter {

    /**
     * Web pages and mail addresses.
     */
    public static boolean isSupported(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme);
    }
}
