/*
 * Acts as a static facade for text styling, forwarding each call to a FontProvider subclass that
 * BrandSpecs supplies as host callbacks, plus a small font-face model for bundled asset fonts.
 * isCustomFontEnabled, isReady and hasStyle return false when no provider is supplied. init,
 * applyStyle, getStyleText and getStyleValue call the provider directly and so need one to be
 * present. TypefaceSetter applies plain typefaces only when custom fonts are off, and
 * buildFontFaceCss turns FontFace entries into CSS rules that load the same asset files.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.TextView;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public abstract class FontProvider {

    /**
     * Describes one font file in the assets fonts folder. The two-argument constructor leaves
     * variant, weight and style null, and buildFontFaceCss then omits weight and style.
     */
    public static class FontFace {
        private Typeface cachedTypeface;
        public final String family;
        final String variant;
        final String fontStyle;
        final String fontWeight;
        public final String fileName;

        FontFace(String family, String fileName) {
            this(family, null, null, null, fileName);
        }

        public FontFace(String family, String variant, String fontWeight, String fontStyle, String fileName) {
            this.family = family;
            this.variant = variant;
            this.fontStyle = fontStyle;
            this.fontWeight = fontWeight;
            this.fileName = fileName;
        }

        // Loaded from assets once, then reused.
        public Typeface getTypeface() {
            if (cachedTypeface == null) {
                final Resources resources = LaunchApplication.getAppResources();
                // The asset path is fonts/ plus fileName, for example fonts/DejaVuSans.ttf for
                // DEJAVU_SANS.
                cachedTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/" + fileName);
            }
            return cachedTypeface;
        }
    }

    public static final FontFace DEJAVU_SANS = new FontFace("DejaVuSans", "DejaVuSans.ttf");
    public static final FontFace AUGEAN = new FontFace("Augean", "Augean.ttf");

    public enum StyleTarget {
        ABOUT_BODY,
        NEWS_ITEM, NEWS_BODY,
        ARTICLE_BODY, ARTICLE_STYLE_INFO, ARTICLE_SETTING_PREVIEW,
        FLASHCARDS_FRONT_BODY,
        RESTORE_PURCHASES_FAQ_BODY,
        MANAGE_HOWTO,
        PRODUCT_DESCRIPTION,
        SEARCH_AND_INPUT_DESCRIPTION, WORDS_INPUT,
        WORD_ITEM, NO_MATCH,
        PEU_TAB_ACTIVE, PEU_TAB_REGULAR,
        WORD_ITEM_SUBWORDS_STATE_UNCOVERED,
        ;
        /**
         * True when this constant is among the given targets; an empty argument list gives false.
         */
        public boolean matchesAny(StyleTarget... targets) {
            boolean result = false;
            for (StyleTarget target : targets) {
                if (target == this) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    private static boolean hasCustomFontSupport() {
        FontProvider callbacks = BrandSpecs.getInstance().getHostCallbacks();
        // Requires both a supplied provider and a true isEnabledImpl, so a missing provider means
        // no custom font.
        return callbacks != null && callbacks.isEnabledImpl();
    }

    protected abstract boolean isEnabledImpl();

    public static void init(Context context) {
        // Needs a supplied provider, which sets itself up through setupImpl with the given
        // context.
        BrandSpecs.getInstance().getHostCallbacks().setupImpl(context);
    }

    protected abstract void setupImpl(Context context);

    public static void applyStyle(StyleTarget target, TextView textView, Object... payload) {
        BrandSpecs.getInstance().getHostCallbacks().applyStyleImpl(target, textView, payload);
    }

    protected abstract void applyStyleImpl(StyleTarget target, TextView textView, Object... payload);

    public static boolean isCustomFontEnabled() {
        return hasCustomFontSupport();
    }

    public static boolean isReady() {
        final FontProvider ob = BrandSpecs.getInstance().getHostCallbacks();
        return ob != null && ob.isReadyImpl();
    }

    protected abstract boolean isReadyImpl();

    public static boolean hasStyle(StyleTarget target, Object... payload) {
        boolean result = false;

        // A null target or a missing provider gives false without asking the provider.
        if (target != null) {
            final FontProvider ob = BrandSpecs.getInstance().getHostCallbacks();
            if (ob != null) {
                result = ob.hasStyleImpl(target, payload);
            }
        }

        return result;
    }

    protected abstract boolean hasStyleImpl(StyleTarget target, Object... payload);

    public static String getStyleText(StyleTarget target, Object... payload) {
        return BrandSpecs.getInstance().getHostCallbacks().getStyleTextImpl(target, payload);
    }

    protected abstract String getStyleTextImpl(StyleTarget target, Object... payload);

    public static String getStyleValue(StyleTarget target, Object... payload) {
        return BrandSpecs.getInstance().getHostCallbacks().getStyleValueImpl(target, payload);
    }

    protected abstract String getStyleValueImpl(StyleTarget target, Object... payload);

    public static class TypefaceSetter {
        // The typeface is not applied when a custom font is enabled.
        private static final boolean ENABLED = !hasCustomFontSupport();

        public static void setTypeface(TextView textView, Typeface typeface) {
            if (ENABLED) {
                textView.setTypeface(typeface);
            }
        }

        public static void setTypefaceStyled(TextView textView, Typeface typeface, int style) {
            if (ENABLED) {
                textView.setTypeface(typeface, style);
            }
        }
    }

    protected static String buildFontFaceCss(FontFace... faces) {
        // Generates the interpolated css of font-face:
        // @font-face{
        //      font-family: 'DejaVuSans';
        //      font-weight: Normal;
        //      font-style: italic;
        //      src:url(... file route ...);
        // }
        String css = "";
        for (FontFace face : faces) {
            css += "\n@font-face{"
                    + "font-family:'" + face.family + "';"
                    + (face.fontWeight == null ? "" : "font-weight:" + face.fontWeight + ";")
                    + (face.fontStyle == null ? "" : "font-style:" + face.fontStyle + ";")
                    + "src:url('file:///android_asset/fonts/" + face.fileName + "');"
                    + "}";
        }

        return css + "\n";
    }
}
