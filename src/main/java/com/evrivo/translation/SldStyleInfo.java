package com.evrivo.translation;

import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.FontProvider;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One text style of the dictionary, as the engine describes it. Colours are 0xRRGGBB with the
 * alpha (0..255) given apart. The language is the engine's 4-character code packed low byte
 * first ("engl" has 'e' in the low byte). The text size is a size type (0 normal, 1 small,
 * 2 large) unless a CSS size string is given. toString() gives the CSS block of the style.
 */
public class SldStyleInfo {

    public enum FontName {
        eFontName_Default,
        eFontName_Lyon_Text,
        eFontName_Kruti_Dev,
        eFontName_Win_Innwa,
        eFontName_Myriad_Pro_Cond,
        eFontName_Charis_SIL,
        eFontName_Source_Sans_Pro,
        eFontName_Merriweather,
        eFontName_Merriweather_Sans,
        eFontName_Combi_Numerals,
        eFontName_Noto_Sans
    }

    /**
     * The faces of a font: the brand's font files are looked up by the Bold and Italic in the name.
     */
    public enum FontStyle {
        eFontStyle_Regular,
        eFontStyle_Bold,
        eFontStyle_Italic,
        eFontStyle_BoldItalic
    }

    public enum TextDirection {
        eTextDirection_LTR,
        eTextDirection_RTL
    }

    public enum Alignment {
        eTextAlign_Left,
        eTextAlign_Center,
        eTextAlign_Right,
        eTextAlign_Justify;

        /**
         * 0 left, 1 center, 2 right, 3 justify; any other value gives null (no alignment).
         */
        public static Alignment fromValue(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    private static final Pattern SIZE = Pattern.compile("^\\s*(-?[0-9]*\\.?[0-9]+)\\s*(px|pt|em|ex|rem|%|mm|cm|in|pc)?\\s*$");

    private int styleUsage;
    private int styleMetaType;
    private int sizeType;
    private String textSizeStr;
    private int bold;
    private boolean italic;
    private boolean underline;
    private boolean strikethrough;
    private int color;
    private int colorAlpha = 255;
    private String colorOverride;
    private int backgroundColor;
    private int backgroundColorAlpha = 255;
    private int level;
    private boolean visible = true;
    private int language;
    private int fontFamily;
    private FontName fontName = FontName.eFontName_Default;
    private int lineHeight;
    private String lineHeightStr;

    public void setStyleUsage(int styleUsage) {
        this.styleUsage = styleUsage;
    }

    public void setStyleMetaType(int styleMetaType) {
        this.styleMetaType = styleMetaType;
    }

    public void setTextSizeInt(int sizeType) {
        this.sizeType = sizeType;
    }

    public void setTextSizeStr(String textSizeStr) {
        this.textSizeStr = textSizeStr;
    }

    /**
     * 0 normal, 1 bold, or a CSS weight such as 700.
     */
    public void setBold(int bold) {
        this.bold = bold;
    }

    public void setItalic(int italic) {
        this.italic = italic != 0;
    }

    public void setUnderline(int underline) {
        this.underline = underline != 0;
    }

    public void setStrikethrough(int strikethrough) {
        this.strikethrough = strikethrough != 0;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A CSS colour that replaces the style's own one in the page; null keeps the own colour.
     */
    public void setColor(String color) {
        this.colorOverride = color;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColorAlpha(int backgroundColorAlpha) {
        this.backgroundColorAlpha = backgroundColorAlpha;
    }

    /**
     * 0 on the line, 1 subscript, 2 superscript.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setFontFamely(int fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * An ordinal of FontName; other values give the default font.
     */
    public void setFontName(int fontName) {
        this.fontName = fontName > 0 && fontName < FontName.values().length ? FontName.values()[fontName] : FontName.eFontName_Default;
    }

    /**
     * In percent of the font size.
     */
    public void setLineHeightInt(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineHeightStr(String lineHeightStr) {
        this.lineHeightStr = lineHeightStr;
    }

    /**
     * ARGB, the alpha taken from the colour alpha.
     */
    public int getColor() {
        return (colorAlpha & 255) << 24 | (color & 0xFFFFFF);
    }

    public boolean isBold() {
        return bold == 1 || bold >= 600;
    }

    public String getFontWeight() {
        if (bold == 0) {
            return "normal";
        }
        return bold == 1 ? "bold" : String.valueOf(bold);
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public int getSizeType() {
        return sizeType;
    }

    public int getVerticalAlign() {
        return level;
    }

    /**
     * The 4-character language code, such as "engl".
     */
    public String getName() {
        StringBuilder name = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            name.append((char) (language >>> (8 * i) & 255));
        }
        return name.toString();
    }

    public int getCode() {
        return language;
    }

    public int getVariant() {
        return styleUsage;
    }

    /**
     * Styles with the same id are drawn with the same font.
     */
    public int getFontId() {
        return fontName.ordinal() << 16 | fontFamily;
    }

    public FontName getFontName() {
        return fontName;
    }

    /**
     * Reads a CSS length such as "2px", "1.5em" or "120%" (a bare number is in pixels). An empty
     * or unreadable text gives the size of sizeType in percent (see computeSize), or null when
     * sizeType is negative. With scaled, the user's font size setting applies: it is in the unit of
     * the brand's base font size (the page's body size), so the base size itself gives 100%.
     */
    public static Pair<Float, String> parseSize(String text, int sizeType, boolean scaled) {
        Pair<Float, String> size = null;
        if (!TextUtils.isEmpty(text)) {
            Matcher m = SIZE.matcher(text);
            if (m.matches()) {
                size = new Pair<Float, String>(Float.parseFloat(m.group(1)), m.group(2) == null ? "px" : m.group(2));
            }
        }
        if (size == null && sizeType >= 0) {
            float percent = sizeType == 1 ? 80f : sizeType == 2 ? 125f : 100f;
            size = new Pair<Float, String>(percent, "%");
        }
        if (size != null && scaled) {
            size = new Pair<Float, String>(size.first * AppPreferences.getFontSize()
                    / BrandSpecs.getInstance().getBaseFontSize(), size.second);
        }
        return size;
    }

    /**
     * Like parseSize, but never null: a negative size type counts as normal size.
     */
    public static Pair<Float, String> computeSize(String text, int sizeType, boolean scaled) {
        return parseSize(text, Math.max(sizeType, 0), scaled);
    }

    /**
     * (1.5, "em") gives "1.5em", (12.0, "px") gives "12px".
     */
    public static String formatSize(Pair<Float, String> size) {
        float value = size.first;
        String number = value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format(Locale.ENGLISH, "%.2f", value);
        return number + size.second;
    }

    private static String cssColor(int rgb, int alpha) {
        if ((alpha & 255) == 255) {
            return String.format(Locale.ENGLISH, "#%06X", rgb & 0xFFFFFF);
        }
        return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%.2f)", rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (alpha & 255) / 255.0);
    }

    /**
     * The CSS block of the style, for example "{color:#1A237E;font-size:100%;font-weight:bold;}".
     * A background colour of 0 counts as none.
     */
    @Override
    public String toString() {
        StringBuilder css = new StringBuilder("{");
        css.append("color:").append(colorOverride != null ? colorOverride : cssColor(color, colorAlpha)).append(';');
        if (backgroundColor != 0 && backgroundColorAlpha != 0) {
            css.append("background-color:").append(cssColor(backgroundColor, backgroundColorAlpha)).append(';');
        }
        css.append("font-size:").append(formatSize(computeSize(textSizeStr, sizeType, true))).append(';');
        if (bold != 0) {
            css.append("font-weight:").append(getFontWeight()).append(';');
        }
        if (italic) {
            css.append("font-style:italic;");
        }
        if (underline || strikethrough) {
            css.append("text-decoration:").append(underline ? "underline" : "").append(underline && strikethrough ? " " : "")
                    .append(strikethrough ? "line-through" : "").append(';');
        }
        if (level == 1) {
            css.append("vertical-align:sub;");
        } else if (level == 2) {
            css.append("vertical-align:super;");
        }
        if (!TextUtils.isEmpty(lineHeightStr)) {
            css.append("line-height:").append(lineHeightStr).append(';');
        } else if (lineHeight > 0) {
            css.append("line-height:").append(lineHeight).append("%;");
        }
        if (!visible) {
            css.append("display:none;");
        }
        if (FontProvider.hasStyle(FontProvider.StyleTarget.ARTICLE_STYLE_INFO, this)) {
            css.append(FontProvider.getStyleValue(FontProvider.StyleTarget.ARTICLE_STYLE_INFO, this));
        }
        return css.append('}').toString();
    }
}
