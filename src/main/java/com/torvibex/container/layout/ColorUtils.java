package com.torvibex.container.layout;

public class ColorUtils {

    /** RRGGBBAA (as the engine gives colours) to Android's AARRGGBB. */
    public static int toArgb(int rgba) {
        return (rgba >>> 8) | (rgba << 24);
    }
}
