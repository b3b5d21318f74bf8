/*
 * Sends and receives in-process broadcasts through the LocalBroadcastManager bound to the
 * application context of LaunchApplication, so these intents never leave the app. Each registered
 * receiver listens for one action, and sendAction broadcasts an intent carrying only that action.
 */
package com.torvibex.container.layout;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torvibex.dictionary.LaunchApplication;

public class BroadcastHelper {
    private static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(LaunchApplication.getInstance().getApplicationContext());
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        getBroadcastManager().unregisterReceiver(receiver);
    }

    public static void registerReceiver(BroadcastReceiver receiver, String action) {
        getBroadcastManager().registerReceiver(receiver, new IntentFilter(action));
    }

    private static boolean sendIntent(Intent intent) {
        // True when at least one registered receiver matched the intent.
        return getBroadcastManager().sendBroadcast(intent);
    }

    public static boolean sendAction(String action) {
        return sendIntent(new Intent(action));
    }
}
