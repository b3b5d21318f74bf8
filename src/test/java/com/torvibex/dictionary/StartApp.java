package com.torvibex.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program in its host, Robolectric: the Application of the manifest, the sample
 * dictionary installed as the downloaded dictionary, then the launcher activity of the manifest.
 * Prints what the screen shows and saves it as target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp [-Dcatalogue=data/catalog_default_brand.json: first the local catalogue server sends
 * that catalogue of stubs/ to the start with nothing installed, which opens the catalogue]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String catalogue = System.getProperty("catalogue");
        LocalServer server = catalogue == null ? null : Launcher.serveCatalogue(catalogue);
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        Launcher.newProcess();
        Intent intent = Launcher.launchIntent(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Launcher.launcherClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", launcher activity " + activity.getClass().getName() + "; the screen shows:");
        for (String text : Launcher.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
        Intent onTop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (onTop != null) {
            System.out.println("It opens on top: " + onTop.getComponent().getClassName());
        }
        if (server != null) {
            server.stop();
            Launcher.forgetCatalogue();
        }
    }
}
