package com.torvibex.container;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An update of the app: the manifest receiver hands MY_PACKAGE_REPLACED to the brand's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyPackageReplacedReceiverTest {

    @Test
    public void theFirstUpdateSeedsTheFavouritesAgain() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences seeds = app.getSharedPreferences("INIT_FAVS_PREFS", 0);
        seeds.edit().putBoolean("ALREADY_INITIALIZED_12961", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(seeds.contains("ALREADY_INITIALIZED_12961"));
        assertTrue(seeds.getBoolean("pacrephan", false));
    }
}
