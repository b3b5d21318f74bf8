package com.evrivo.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.SlidingSplitterLayout;
import com.torvibex.dictionary.WordsActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The word list and the article side by side on a tablet, split by a draggable line where the brand has one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land-mdpi")
public class SplitterLayoutTest {

    /** The brand the app uses from now on (null: the catalogue's again). */
    private static void useBrand(BrandSpecs brand) throws ReflectiveOperationException {
        Field instance = BrandSpecs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, brand);
    }

    @After
    public void brandOfTheCatalogue() throws ReflectiveOperationException {
        useBrand(null);
    }

    @Test
    public void draggingTheHandleWidensTheWordList() throws Exception {
        Launcher.newProcess();
        Launcher.installAndOpenSample();
        useBrand(new FavouritesBrandingHook() {
            @Override
            boolean isSlidingSplitter() {
                return true;
            }
        });
        WordsActivity tablet = Robolectric.buildActivity(WordsActivity.class, Launcher.launchIntent(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SlidingSplitterLayout splitter = (SlidingSplitterLayout) tablet.findViewById(R.id.activity_content);
        // the word list, the article, then the line and its handle; the weights 40:60 of the screen
        View words = splitter.getChildAt(0);
        View handle = splitter.getChildAt(3);
        assertEquals(512, words.getWidth());
        assertTrue(Launcher.visibleTexts(words).contains("book"));

        long now = SystemClock.uptimeMillis();
        // a drag that would leave the article narrower than its minimum (200 dp) is refused
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 560, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 1200, 560, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1200, 560, 0));
        assertEquals(512, words.getLayoutParams().width);
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 500, 560, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 628, 560, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 628, 560, 0));
        assertEquals(640, words.getLayoutParams().width);

        // turned upright, the word list keeps its half of the screen
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp-port");
        splitter.dispatchConfigurationChanged(tablet.getResources().getConfiguration());
        assertEquals(360, words.getLayoutParams().width);
    }
}
