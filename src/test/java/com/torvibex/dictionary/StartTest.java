/*
 * Robolectric tests of the start. Each test begins from Launcher.newProcess and launches through
 * launch, which builds the activity class the launcher intent resolves to and idles the main
 * looper. With the sample installed the launcher is expected to show the words activity and its
 * list and to reopen the product saved in "lapp_normal"; with nothing installed it finishes and
 * shows the privacy policy, whose OK leads to the catalogue.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.OnStartPrivacyPolicyActivity;
import com.torvibex.container.catalog.Product2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The start: launcher icon, the downloaded sample dictionary, reopening it, the first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests that install the sample call newProcess again afterwards, so their launch follows
        // the install as a restart would.
        Launcher.newProcess();
    }

    private Activity launch() throws Exception {
        // Resolves the launcher activity from the launch intent and runs it to resumed; idling
        // lets work posted during the start run before the checks.
        Intent intent = Launcher.launchIntent(app);
        Activity activity = Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> startedActivities(Application app) {
        List<String> started = new ArrayList<>();
        // Each getNextStartedActivity call removes one queued intent, so the loop drains the queue
        // and returns the class names in start order.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void launcherOpensTheDownloadedSampleWithItsWordList() throws Exception {
        assertTrue(app instanceof LaunchApplication);
        Product2 sample = Launcher.installAndOpenSample();
        Launcher.newProcess();

        Activity activity = launch();

        assertTrue(activity instanceof WordsActivity);
        // The engine is expected ready once the launch has idled, which is what lets the list show
        // "book" and "child".
        assertTrue(((WordsActivity) activity).engine.isReady());
        List<String> texts = Launcher.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("book"));
        assertTrue(texts.toString(), texts.contains("child"));
        assertSame(sample, LaunchApplication.getCurrentProduct());
    }

    @Test
    public void launcherReopensTheLastDictionary() throws Exception {
        Product2 sample = Launcher.installAndOpenSample();
        // Installing saves the product id under "last_product_id" and "demo" under "mode" in
        // "lapp_normal".
        SharedPreferences saved = app.getSharedPreferences("lapp_normal", 0);
        assertEquals(sample.id, saved.getString("last_product_id", null));
        assertEquals("demo", saved.getString("mode", null));
        Launcher.newProcess();
        // The mode is null after the restart, so the product and the demo mode seen after the
        // launch come from these saved values.
        assertNull(LaunchApplication.getCurrentMode());

        WordsActivity activity = (WordsActivity) launch();

        assertSame(sample, LaunchApplication.getCurrentProduct());
        assertTrue(LaunchApplication.isDemoMode());
        // The reopened product also comes with a current dictionary, not only the product.
        assertNotNull(activity.dictionaryRef.getCurrentDictionary());
        assertTrue(Launcher.visibleTexts(activity.getWindow().getDecorView()).contains("book"));
    }

    @Test
    public void firstRunWithNothingInstalledGoesToTheCatalogue() throws Exception {
        // With nothing installed the launcher activity is expected to finish and no product to be
        // current.
        Activity activity = launch();

        assertNull(LaunchApplication.getCurrentProduct());
        assertTrue(activity.isFinishing());
        // the privacy policy on top until accepted; OK leads to the catalogue below it
        Activity policy = Launcher.startedScreen();
        assertTrue(policy instanceof OnStartPrivacyPolicyActivity);
        Launcher.click(policy.getWindow().getDecorView(), "OK");
        assertTrue(policy.isFinishing());
        // After OK the started-activities queue is expected to hold nothing but CatalogoActivity.
        assertEquals(Collections.singletonList(CatalogoActivity.class.getName()), startedActivities(app));
    }
}
