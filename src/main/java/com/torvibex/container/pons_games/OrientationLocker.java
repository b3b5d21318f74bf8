package com.torvibex.container.pons_games;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps the screen in its present orientation, e.g. while a game animates.
 */
public class OrientationLocker {
    private final Activity activity;

    public OrientationLocker(Activity activity) {
        this.activity = activity;
    }

    public void lock() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
