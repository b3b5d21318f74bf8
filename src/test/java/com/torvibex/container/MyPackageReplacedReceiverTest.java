/*
 * Checks an app update in two steps. First, a MY_PACKAGE_REPLACED broadcast to the app removes the
 * ALREADY_INITIALIZED_12961 flag and sets pacrephan in INIT_FAVS_PREFS. Second, a new onCreate
 * after the stored version changes deletes a base file left in internal storage, keeps the
 * installed sample's file, and stores the current version name.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An update of the app: the manifest receiver hands MY_PACKAGE_REPLACED to the brand's receiver; the next start cleans up the bases. */
@RunWith(RobolectricTestRunner.class)
public class MyPackageReplacedReceiverTest {

    @Test
    public void theFirstUpdateSeedsTheFavouritesAgain() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences seeds = app.getSharedPreferences("INIT_FAVS_PREFS", 0);
        seeds.edit().putBoolean("ALREADY_INITIALIZED_12961", true).commit();

        // setPackage limits the broadcast to this app; idling the main looper lets the registered
        // receivers run.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(seeds.contains("ALREADY_INITIALIZED_12961"));
        assertTrue(seeds.getBoolean("pacrephan", false));
    }

    @Test
    public void theStartAfterAnUpdateRemovesTheBasesTheCatalogueNoLongerLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences versions = app.getSharedPreferences("AppVersionSharedFile", 0);
        // Waits until the application start has stored its version, so that write has happened
        // before the older value is set below.
        Launcher.idleUntil(() -> versions.contains("CurrAppVersion"));
        File base = DownloadManager.getDictFile(Launcher.installSample().getPrimaryItem(), StorageVolumes.internalVolume);
        // An extra base file in internal storage, next to the sample's, that the catalogue does
        // not list.
        File outdated = new File(StorageVolumes.internalVolume.path, "ENFR_1.0.sdc");
        assertTrue(outdated.createNewFile());
        // A stored version differing from the app's own makes the next onCreate take the update
        // path.
        versions.edit().putString("CurrAppVersion", "0.9").commit();

        app.onCreate(); // the updated app's process starts
        // The cleanup runs after onCreate returns, so the test waits for the file to disappear.
        Launcher.idleUntil(() -> !outdated.exists());

        assertFalse(outdated.exists());
        assertTrue(base.exists());
        assertEquals(LaunchApplication.getVersionName(), versions.getString("CurrAppVersion", null));
    }
}
