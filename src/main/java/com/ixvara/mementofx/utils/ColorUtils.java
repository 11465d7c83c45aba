/*
 * Converts between JavaFX Color and packed ints; colorToInt reverses colorFromInt up to the
 * rounding of the 0..1 channels.
 */
package com.ixvara.mementofx.utils;

import javafx.scene.paint.Color;

/**
 * Colors are stored as packed ARGB ints (0xAARRGGBB), e.g. 0xFFE57373 is an opaque light red.
 */
public class ColorUtils {

    public static Color colorFromInt(int argb) {
        // For 0xFFE57373: red 0xE5 = 229, green and blue 0x73 = 115, alpha 0xFF / 255.0 = 1.0.
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255.0);
    }

    public static int colorToInt(Color color) {
        // Rounding rather than truncation, so opacity 0.5 gives round(127.5) = 128.
        int a = (int) Math.round(color.getOpacity() * 255);
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Six upper-case hex digits of the RGB part, without '#', e.g. "FF0000" for red.
     */
    public static String getHexString(Color color) {
        return String.format("%06X", colorToInt(color) & 0xFFFFFF);
    }
}
