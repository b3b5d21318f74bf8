/*
 * Checks the two ways fonts reach the app with Robolectric. With no brand fonts enabled, a view is
 * handed the shipped typeface object itself. With a font brand's host callbacks, article bodies
 * get CSS that declares the shipped face from the app's asset folder, and other targets get no
 * style text.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evrivo.branding.FontBranding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The brand fonts: faces from assets/fonts, the article CSS of a font brand, plain views without one. */
@RunWith(RobolectricTestRunner.class)
public class FontProviderTest {

    @Test
    public void withoutBrandFontsViewsTakeTheShippedFacesDirectly() {
        assertFalse(FontProvider.isCustomFontEnabled());
        assertFalse(FontProvider.hasStyle(FontProvider.StyleTarget.ARTICLE_BODY));

        TextView text = new TextView(RuntimeEnvironment.getApplication());
        FontProvider.TypefaceSetter.setTypeface(text, FontProvider.AUGEAN.getTypeface());

        assertNotNull(FontProvider.AUGEAN.getTypeface());
        // assertSame, not assertEquals: the view must hold the very Typeface object the constant
        // returns.
        assertSame(FontProvider.AUGEAN.getTypeface(), text.getTypeface());
    }

    @Test
    public void aFontBrandStylesArticlesWithTheShippedFaces() {
        // The brand's callbacks are queried directly through the Impl methods, instead of through
        // the static hasStyle checked in the test above.
        FontProvider fonts = new FontBranding().getHostCallbacks();

        assertTrue(fonts.hasStyleImpl(FontProvider.StyleTarget.ARTICLE_BODY));
        assertFalse(fonts.hasStyleImpl(FontProvider.StyleTarget.NEWS_BODY));
        assertTrue(fonts.getStyleTextImpl(FontProvider.StyleTarget.ARTICLE_BODY)
                .contains("@font-face{font-family:'DejaVuSans';src:url('file:///android_asset/fonts/DejaVuSans.ttf');}"));
        // A target without a style yields an empty string, not null.
        assertEquals("", fonts.getStyleTextImpl(FontProvider.StyleTarget.WORDS_INPUT));
        // The body rule names the brand face first, so the families after the comma apply only
        // where that face cannot be used.
        assertTrue(fonts.getStyleValueImpl(FontProvider.StyleTarget.ARTICLE_BODY).startsWith("body{font-family:'DejaVuSans',"));
    }
}
