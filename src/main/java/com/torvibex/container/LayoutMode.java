package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;

/**
 * The presentation mode, for showing the products on a large screen, and the two-pane layout of
 * tablets.
 */
public class LayoutMode {
    private static final int PRESENTATION_TEXT_ZOOM = 150;

    /** Presentation mode opens products unpaid (PurchaseLauncher), so no setting turns it on. */
    public static boolean isEnabled() {
        return false;
    }

    /** Presentation applies on large screens. */
    public static boolean isEnabled(Context context) {
        return DeviceUtils.isTablet();
    }

    /** Articles read in presentation mode use large text. */
    public static void apply(Context context, WebView webView) {
        webView.getSettings().setTextZoom(PRESENTATION_TEXT_ZOOM);
    }

    public static boolean isTwoPane() {
        return DeviceUtils.isTablet();
    }

    /** The screen shows two panes side by side. */
    public static boolean isTwoPaneLayout(Activity activity) {
        final View content = activity.findViewById(R.id.activity_content);
        return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 1;
    }
}
