package com.torvibex.container.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;

import com.torvibex.container.LicenseType;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Text formatting: sizes, durations, prices, lists and texts built from HTML (which leaves
 * trailing line breaks behind).
 */
public class ListFormatter {

    /** "512 B", "1.5 KB", "20.3 MB" ... */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, unit), "KMGT".charAt(unit - 1));
    }

    /** "1:05:09" or "5:09" for a duration in milliseconds. */
    public static String formatDuration(long millis) {
        final long hours = TimeUnit.MILLISECONDS.toHours(millis);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** The price, then the former price struck through in textSize sp, on one line. */
    public static CharSequence formatDiscount(LicenseType.Discount discount, int textSize) {
        return buildPrice(discount, textSize, " ");
    }

    /** The price, then on a second line the former price struck through in textSize sp. */
    public static CharSequence formatPrice(LicenseType.Discount discount, int textSize) {
        return buildPrice(discount, textSize, "\n");
    }

    private static CharSequence buildPrice(LicenseType.Discount discount, int textSize, String separator) {
        final SpannableStringBuilder text = new SpannableStringBuilder(discount.price.display).append(separator);
        final int start = text.length();
        text.append(discount.history.display);
        text.setSpan(new StrikethroughSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(textSize, true), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** Removes the trailing white space (line breaks of the last HTML paragraph) in place. */
    public static SpannableStringBuilder format(SpannableStringBuilder text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.delete(end, text.length());
    }

    public static CharSequence format(CharSequence text) {
        return text == null ? null : format(new SpannableStringBuilder(text));
    }

    /**
     * The text trimmed; with collapse, every run of white space inside it but line breaks made one
     * space (an article page keeps its lines: its script has line comments, HtmlBuilder.JS_FROM_SDC).
     */
    public static String format(String text, boolean collapse) {
        final String trimmed = text.trim();
        return collapse ? trimmed.replaceAll("[^\\S\\n]+", " ") : trimmed;
    }

    public static String join(Collection<?> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static Spanned toSpanned(String html, boolean trim) {
        final Spanned text = Html.fromHtml(html);
        return trim && text instanceof SpannableStringBuilder ? format((SpannableStringBuilder) text) : text;
    }

    public static String bytesToString(byte[] data) {
        return new String(data, Charset.forName("UTF-8"));
    }

    /** The text with each placeholder (first of a pair) replaced by the drawable (second). */
    public static SpannableStringBuilder formatWithIcons(Context context, String text, int alignment,
                                                         Pair<String, Integer>... icons) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (Pair<String, Integer> icon : icons) {
            for (int at = builder.toString().indexOf(icon.first); at >= 0; at = builder.toString().indexOf(icon.first, at + 1)) {
                final Drawable drawable = context.getResources().getDrawable(icon.second);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                builder.setSpan(new ImageSpan(drawable, alignment), at, at + icon.first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
