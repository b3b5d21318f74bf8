package com.torvibex.security;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window security of the screens.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** With secure true the screen's content is kept out of screenshots and the recent-apps view. */
    public static void setSecureFlag(Activity activity, boolean secure) {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
