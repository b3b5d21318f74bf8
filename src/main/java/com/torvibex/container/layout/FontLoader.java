package com.torvibex.container.layout;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import com.torvibex.container.FontProvider;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.SldStyleInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fonts shipped in the assets ("fonts/"): a family in a style, its typeface and its CSS.
 */
public class FontLoader {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /** Font families; fontName is the family's file name stem in "fonts/". */
    public enum FontFamily {
        DEJA_VU_SANS("DejaVuSans"),
        MERRIWEATHER("Merriweather"),
        MERRIWEATHER_SANS("MerriweatherSans"),
        COMBINUMERALS_LTD("CombiNumeralsLtd"),
        NOTO_SANS("NotoSans"),
        SOURCE_SANS_PRO("SourceSansPro");

        public final String fontName;

        FontFamily(String fontName) {
            this.fontName = fontName;
        }
    }

    /** Applies a typeface to the text it spans. */
    public static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * The font of a family in a style: file "family-Bold", "-Italic", "-BoldItalic" when the assets
     * hold it, else the family's regular file.
     */
    public static FontProvider.FontFace getFont(String family, boolean bold, boolean italic, boolean serif) {
        final String suffix = bold && italic ? "-BoldItalic" : bold ? "-Bold" : italic ? "-Italic" : "";
        final String fileName = hasAsset(family + suffix + ".ttf") ? family + suffix + ".ttf" : family + ".ttf";
        return new FontProvider.FontFace(family, serif ? "serif" : "sans-serif", bold ? "700" : "400",
                italic ? "italic" : "normal", fileName);
    }

    private static boolean hasAsset(String fileName) {
        try {
            return Arrays.asList(LaunchApplication.getInstance().getAssets().list("fonts")).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /** A font file of the assets as typeface, loaded once. */
    public static Typeface loadTypeface(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }

    /** The app font in a style. */
    public static Typeface getTypeface(Context context, boolean bold, boolean italic) {
        return loadTypeface(context.getAssets(),
                "fonts/" + getFont(FontFamily.DEJA_VU_SANS.fontName, bold, italic, false).fileName);
    }

    public static Typeface getTypeface(Context context) {
        return getTypeface(context, false, false);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context, false, false);
    }

    public static void applyFont(TextView view) {
        FontProvider.TypefaceSetter.setTypeface(view, getTypeface(view.getContext()));
    }

    /** @font-face rules of the brand's fonts of the article styles (bold, italic by the style's name). */
    public static String buildFontCss(SldStyleInfo.FontStyle[] styles) {
        final StringBuilder css = new StringBuilder();
        for (SldStyleInfo.FontStyle style : styles) {
            final boolean bold = style.name().contains("Bold");
            final boolean italic = style.name().contains("Italic");
            final FontProvider.FontFace face = BrandSpecs.getInstance().getFontForStyle(style, bold, italic, false);
            if (face != null) {
                css.append("@font-face{font-family:'").append(face.family).append("';")
                        .append("font-weight:").append(bold ? "bold" : "normal").append(';')
                        .append("font-style:").append(italic ? "italic" : "normal").append(';')
                        .append("src:url('file:///android_asset/fonts/").append(face.fileName).append("');}\n");
            }
        }
        return css.toString();
    }

    /** Puts a font of the assets in place of a system typeface (the Typeface field of that name). */
    public static void replaceSystemFont(Context context, String systemFont, String fileName) {
        try {
            final Field field = Typeface.class.getDeclaredField(systemFont);
            field.setAccessible(true);
            field.set(null, loadTypeface(context.getAssets(), "fonts/" + fileName));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
